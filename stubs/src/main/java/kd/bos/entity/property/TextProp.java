// Stand-in for the host platform (kd.bos): a text field with its length.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp(String name, String spec) {
        super(name, spec);
    }

    /** The length from "text:N"; 0 when the schema gives none. */
    public int getMaxLenth() {
        return getArg() == null ? 0 : Integer.parseInt(getArg().trim());
    }
}
