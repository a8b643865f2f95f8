/*
 * Maps between platform DynamicObjects and Java beans whose fields carry BeanFieldAnnotation. Each
 * annotated field names a property through dynamicFiled, and entry properties map to collections
 * whose element type comes from classType. Scalars pass through convert on the way into the object
 * and through toFieldType on the way out. Both directions walk fields with getFields, skip names
 * the entity lacks and recurse per entry row. copyDynamicObject copies same-named properties
 * between two objects without a bean.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * DynamicObject 与 Java Bean 之间的转换（按 BeanFieldAnnotation 的 dynamicFiled 对应字段）
 */
public class DynamicObjectUtil {

    private static final Log LOGGER = LogFactory.getLog(DynamicObjectUtil.class);

    /**
     * 取基础资料/主键/数值的长整型值，空值为0
     */
    public static long getDynamicObjectLongValue(Object value) {
        // Null gives 0, and a DynamicObject recurses on its primary key, so a base-data reference
        // yields its id.
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = String.valueOf(value).trim();
        if (StringUtils.isBlank(str)) {
            return 0L;
        }
        // Text parses through BigDecimal and is truncated, so "12.9" gives 12. Non-numeric text
        // throws NumberFormatException.
        return new BigDecimal(str).longValue();
    }

    public static boolean checkDynamicObjectHasField(DynamicObject dynamicObject, String field) {
        if (dynamicObject == null || StringUtils.isBlank(field)) {
            return false;
        }
        // A null object or blank name gives false. Otherwise the name is looked up among the
        // entity type's properties.
        return dynamicObject.getDataEntityType().getProperties().get(field) != null;
    }

    /**
     * 把 bean 中带注解的非空属性写入 dynamicObject，分录按 classType 逐行写入
     */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject dynamicObject) {
        // Annotations are read from the bean's runtime class. A null bean returns the target
        // unchanged.
        return bean == null ? dynamicObject : bean2DynamicObject(bean, dynamicObject, bean.getClass());
    }

    /**
     * @param beanType 读取注解的类：分录行取注解的 classType（行对象是其子类时），否则取行对象自身的类
     */
    private static DynamicObject bean2DynamicObject(Object bean, DynamicObject dynamicObject, Class<?> beanType) {
        if (bean == null || dynamicObject == null) {
            return dynamicObject;
        }
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        // Fields come subclass first, then superclasses. If two levels annotate the same name, the
        // superclass value, when non-null, is written last and wins.
        for (Field field : getFields(beanType)) {
            BeanFieldAnnotation annotation = field.getAnnotation(BeanFieldAnnotation.class);
            if (annotation == null || StringUtils.isBlank(annotation.dynamicFiled())) {
                continue;
            }
            String name = annotation.dynamicFiled();
            IDataEntityProperty property = properties.get(name);
            if (property == null) {
                continue;
            }
            Object value = readField(field, bean);
            if (property instanceof EntryProp) {
                // Only a Collection value rewrites the entry: the rows are cleared and one new row
                // is filled per non-null item. A null or non-collection value leaves the existing
                // rows.
                if (value instanceof Collection) {
                    DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(name);
                    rows.clear();
                    for (Object item : (Collection<?>) value) {
                        if (item == null) {
                            continue;
                        }
                        // When classType is set and matches, only fields declared in classType and
                        // its superclasses are written, so fields found only on the item's
                        // subclass are ignored.
                        Class<?> rowType = annotation.classType().isInstance(item) && annotation.classType() != Object.class
                                ? annotation.classType() : item.getClass();
                        bean2DynamicObject(item, rows.addNew(), rowType);
                    }
                }
                continue;
            }
            // 空值不覆盖已有值（子对象写入同一单据时不清掉主对象已写的字段）
            if (value != null) {
                // convert can itself return null, for example for non-numeric text in a decimal
                // field, and that null does clear the field.
                dynamicObject.set(name, convert(property, value));
            }
        }
        return dynamicObject;
    }

    /**
     * 按注解把 dynamicObject 的字段读入新建的 bean，分录按 classType 生成元素
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        try {
            // clazz needs an accessible no-argument constructor. Otherwise the reflection error is
            // logged and rethrown as KDBizException.
            T bean = clazz.newInstance();
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (Field field : getFields(clazz)) {
                BeanFieldAnnotation annotation = field.getAnnotation(BeanFieldAnnotation.class);
                if (annotation == null || StringUtils.isBlank(annotation.dynamicFiled())) {
                    continue;
                }
                String name = annotation.dynamicFiled();
                IDataEntityProperty property = properties.get(name);
                if (property == null) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    // Entry rows fill only List-typed fields that have a classType. Each row
                    // becomes a new classType bean, and other entry fields keep their defaults.
                    if (List.class.isAssignableFrom(field.getType()) && annotation.classType() != Object.class) {
                        List<Object> items = new ArrayList<>();
                        for (DynamicObject row : dynamicObject.getDynamicObjectCollection(name)) {
                            items.add(dynamicObject2Bean(annotation.classType(), row));
                        }
                        writeField(field, bean, items);
                    }
                    continue;
                }
                // Conversion errors from toFieldType propagate, such as a non-numeric string for a
                // BigDecimal field, because only reflection exceptions are caught.
                writeField(field, bean, toFieldType(field.getType(), dynamicObject.get(name)));
            }
            return bean;
        } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.error("dynamicObject2Bean error:" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 复制全部字段（含分录），不复制主键
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        // Defaults: the primary key is not copied, entries are copied, and null source values
        // leave the target's value.
        copyDynamicObject(source, target, false, true, true);
    }

    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyPk) {
        copyDynamicObject(source, target, copyPk, true, true);
    }

    /**
     * 按目标实体的字段复制同名字段的值
     *
     * @param copyPk     是否复制主键（含分录行主键）
     * @param copyEntry  是否复制分录
     * @param ignoreNull 为true时源值为空的字段不覆盖目标
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyPk,
            boolean copyEntry, boolean ignoreNull) {
        if (source == null || target == null) {
            return;
        }
        DataEntityPropertyCollection sourceProperties = source.getDataEntityType().getProperties();
        // Iterates the target's properties, so source properties the target lacks are ignored.
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            // copyPk is passed down, so entry rows apply the same rule to their own id property.
            if ("id".equals(name) && !copyPk) {
                continue;
            }
            IDataEntityProperty sourceProperty = sourceProperties.get(name);
            if (sourceProperty == null) {
                continue;
            }
            if (property instanceof EntryProp) {
                // An entry is copied only when both sides hold it as an entry. Target rows are
                // cleared first, so the copy replaces rather than appends.
                if (!copyEntry || !(sourceProperty instanceof EntryProp)) {
                    continue;
                }
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyDynamicObject(row, targetRows.addNew(), copyPk, copyEntry, ignoreNull);
                }
                continue;
            }
            // A scalar target property that meets a source entry of the same name is left alone.
            if (sourceProperty instanceof EntryProp) {
                continue;
            }
            Object value = source.get(name);
            // With ignoreNull false, a null source value clears the target field.
            if (value == null && ignoreNull) {
                continue;
            }
            target.set(name, value);
        }
    }

    private static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Stops at Object and skips static fields, so constants are never mapped.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object readField(Field field, Object bean) {
        try {
            field.setAccessible(true);
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void writeField(Field field, Object bean, Object value) {
        // A null for a primitive field is skipped, because Field.set would reject it; the field
        // keeps its default, such as 0 or false.
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(bean, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // Type mismatches are logged and swallowed, so that one field stays unset while the
            // rest still map.
            LOGGER.info(String.format("字段%s赋值失败:%s", field.getName(), e.getMessage()));
        }
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        // Decimal properties take a BigDecimal as is or parse text: "12.50" gives 12.50, and "abc"
        // gives null.
        if (property instanceof DecimalProp) {
            if (value instanceof BigDecimal) {
                return value;
            }
            String str = String.valueOf(value).trim();
            return BigDecimalUtil.isNumber(str) ? new BigDecimal(str) : null;
        }
        if (property instanceof DateTimeProp && !(value instanceof Date)) {
            // Dates given as text go through DateUtils.stringToDate, which gives null for blank
            // text and throws IllegalArgumentException for an unknown format.
            return DateUtils.stringToDate(String.valueOf(value));
        }
        if (value instanceof Enum) {
            // Enums are stored by constant name, which toFieldType matches when reading back.
            return ((Enum<?>) value).name();
        }
        return value;
    }

    private static Object toFieldType(Class<?> type, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            // A base-data reference is reduced to its primary key before it is matched to the
            // field type.
            value = ((DynamicObject) value).getPkValue();
        }
        // Primitive classes match no instance, so long, int and boolean fields always go through
        // the string branches below.
        if (type.isInstance(value)) {
            return value;
        }
        String str = String.valueOf(value);
        if (type == String.class) {
            // toPlainString avoids exponent form, so 1E+3 becomes "1000". Dates format as
            // yyyy-MM-dd HH:mm:ss.
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
                    : value instanceof Date ? DateUtils.format((Date) value) : str;
        }
        if (StringUtils.isBlank(str)) {
            return null;
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(str);
        }
        if (type == Long.class || type == long.class) {
            // Fractions are truncated: "3.7" gives 3.
            return new BigDecimal(str).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return new BigDecimal(str).intValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            // "1", or "true" in any letter case, gives true; anything else gives false.
            return "1".equals(str) || Boolean.parseBoolean(str);
        }
        if (type == Date.class) {
            return DateUtils.stringToDate(str);
        }
        // Enum constants match by exact name. No match, or any type not handled above, gives null.
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(str)) {
                    return constant;
                }
            }
        }
        return null;
    }
}
