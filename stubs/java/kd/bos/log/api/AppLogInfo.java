/* Stand-in for the host platform's application log entry; it keeps each value under its column in t_log_app. */
package kd.bos.log.api;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppLogInfo {

    private final Map<String, Object> columns = new LinkedHashMap<>();

    public Map<String, Object> getColumns() {
        return columns;
    }

    public void setUserID(Long userId) {
        columns.put("fuserid", userId);
    }

    public void setBizAppID(String bizAppId) {
        columns.put("fbizappid", bizAppId);
    }

    public void setBizObjID(String bizObjId) {
        columns.put("fbizobjid", bizObjId);
    }

    public void setOrgID(Long orgId) {
        columns.put("forgid", orgId);
    }

    public void setOpTime(Date opTime) {
        columns.put("foptime", opTime == null ? null : new java.sql.Timestamp(opTime.getTime()));
    }

    public void setClientType(String clientType) {
        columns.put("fclienttype", clientType);
    }

    public void setClientIP(String clientIP) {
        columns.put("fclientip", clientIP);
    }

    public void setClientName(String clientName) {
        columns.put("fclientname", clientName);
    }

    public void setOpName(String opName) {
        columns.put("fopname", opName);
    }

    public void setOpDescription(String opDescription) {
        columns.put("fopdescription", opDescription);
    }

    public void setAccountId(String accountId) {
        columns.put("faccountid", accountId);
    }

    public void setTenantId(String tenantId) {
        columns.put("ftenantid", tenantId);
    }

    public void setLanguage(String language) {
        columns.put("flanguage", language);
    }
}
