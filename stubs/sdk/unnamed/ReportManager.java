// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The report of each request in flight, by request id. */
public class ReportManager {
    private static final Map<String, RequestReport> reports = Collections.synchronizedMap(new HashMap<>());

    public static RequestReport create(String requestId) {
        RequestReport report = new RequestReport();
        reports.put(requestId, report);
        return report;
    }

    public static RequestReport remove(String requestId) {
        return reports.remove(requestId);
    }
}
