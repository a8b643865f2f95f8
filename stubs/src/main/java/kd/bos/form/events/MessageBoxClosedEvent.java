// Stand-in for the host platform (kd.bos): a message box has been answered.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final String result;

    public MessageBoxClosedEvent(Object source, String callBackId, String result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The button pressed: Yes, No or Cancel. */
    public String getResult() {
        return result;
    }
}
