/* Stand-in for the host platform's request context, which the host sets at login. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private Long currUserId;

    private String client;

    private String loginIP;

    private String accountId;

    private String tenantId;

    private Lang lang;

    public RequestContext(Long currUserId, String client, String loginIP, String accountId, String tenantId, Lang lang) {
        this.currUserId = currUserId;
        this.client = client;
        this.loginIP = loginIP;
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.lang = lang;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }
}
