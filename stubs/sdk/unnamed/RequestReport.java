// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public class RequestReport {
    public String clientId;
    public String scene;
    public String networkType;
    public String simOperator;

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }
}
