// Stand-in for the host platform (kd.bos): a text field of print data.
package kd.bos.print.core.data.field;

public class TextField {
    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
