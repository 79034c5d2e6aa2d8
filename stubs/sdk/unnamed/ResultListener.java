// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public interface ResultListener {
    void onResult(String jsonObjStr);
}
