// Stand-in for the host platform (kd.bos): one user to add or update, with the outcome.
package kd.bos.permission.model;

import java.util.Map;

public class UserParam {

    private long id;
    private Map<String, Object> dataMap;
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }
}
