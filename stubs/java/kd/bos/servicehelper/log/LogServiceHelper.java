/* Stand-in for the host platform's log service: it stores the entries in t_log_app. */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            List<String> marks = new ArrayList<>();
            log.getColumns().keySet().forEach(column -> marks.add("?"));
            String sql = "insert into t_log_app (" + String.join(", ", log.getColumns().keySet()) + ") values (" + String.join(", ", marks) + ")";
            DB.execute(DBRoute.basedata, sql, log.getColumns().values().toArray());
        }
    }
}
