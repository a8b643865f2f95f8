package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 把 bean 的字段与实体（DynamicObject）的属性配对。dynamicFiled 为属性名；
 * 分录（集合字段）的 classType 为分录行对应的 bean 类。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {

    String dynamicFiled() default "";

    Class<?> classType() default Object.class;
}
