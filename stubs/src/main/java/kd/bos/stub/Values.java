// Stand-in for the host platform (kd.bos): value conversions and comparisons of the in-memory store.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converts loosely typed values (text, numbers, booleans, dates, records) to decimals, longs,
 * booleans and dates, and orders two values: compare reduces records to their primary keys, treats
 * two blank values as equal, puts null before any other value, and then compares as dates,
 * booleans, numbers or trimmed text depending on the operands' types. toDate strips fractional
 * seconds, tries each strict pattern whose length matches the text, then reads a plain integer as
 * epoch milliseconds.
 */
public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private Values() {
    }

    public static boolean isBlank(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replaceFirst("(\\d{2}:\\d{2}:\\d{2})\\.\\d+$", "$1");
        if (s.isEmpty()) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            if (f.replace("'", "").length() == s.length()) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(f);
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException ignored) {
                    // next format
                }
            }
        }
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String formatDate(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Compares as SQL would: numbers as numbers, dates as dates, blank strings as equal. Nulls first. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (isBlank(a) && isBlank(b)) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal x = toDecimal(a);
                BigDecimal y = toDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // fall back to text
            }
        }
        return a.toString().trim().compareTo(b.toString().trim());
    }
}
