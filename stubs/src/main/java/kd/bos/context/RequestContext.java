// Stand-in for the host platform (kd.bos): the current user, org and tenant, from context.json of the data folder.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final JSONObject values;

    private RequestContext(JSONObject values) {
        this.values = new JSONObject(values);
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : new RequestContext(Store.context());
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Makes a copy of the context the current thread's context. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext(context.values);
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return values.getString("userId");
    }

    public long getCurrUserId() {
        return values.getLongValue("userId");
    }

    public long getOrgId() {
        return values.getLongValue("orgId");
    }

    public String getTenantId() {
        return values.getString("tenantId");
    }

    public String getAccountId() {
        return values.getString("accountId");
    }

    public String getClientUrl() {
        return values.getString("clientUrl");
    }

    public String getClientFullContextPath() {
        return values.getString("clientFullContextPath");
    }
}
