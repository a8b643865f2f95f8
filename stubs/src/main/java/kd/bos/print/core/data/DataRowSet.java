// Stand-in for the host platform (kd.bos): one row of print data, field name to field.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

public class DataRowSet extends LinkedHashMap<String, Object> {
}
