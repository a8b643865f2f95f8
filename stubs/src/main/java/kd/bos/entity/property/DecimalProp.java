// Stand-in for the host platform (kd.bos): a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name, String spec) {
        super(name, spec);
    }
}
