// Stand-in for ReActiveAndroid's @Table: marks a model class stored as one table.
package com.reactiveandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /** The table's name; empty for the class's simple name. */
    String name() default "";

    /** The @Database class the table belongs to; Object for whichever database registers it. */
    Class<?> database() default Object.class;
}
