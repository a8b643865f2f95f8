// Stand-in for the host platform (kd.bos): a date or date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String spec) {
        super(name, spec);
    }
}
