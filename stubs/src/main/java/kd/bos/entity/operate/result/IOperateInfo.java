// Stand-in for the host platform (kd.bos): one error or validation message of an operation.
package kd.bos.entity.operate.result;

public class IOperateInfo {

    private final String message;

    public IOperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
