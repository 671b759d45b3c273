/* Stand-in for the host platform's application service: application ids by number, from t_meta_bizapp. */
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.basedata, "select fid from t_meta_bizapp where fnumber = ?", new Object[]{appNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
