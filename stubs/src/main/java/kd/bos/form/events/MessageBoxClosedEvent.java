// Stand-in for the host platform (kd.bos): a message box has been answered.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {

    public MessageBoxClosedEvent(Object source) {
        super(source);
    }
}
