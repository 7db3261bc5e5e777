package com.cdao.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field holds the code of a row of a dimension entity. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Dimension {
	Class<?> value();

	/** Access to the row is checked through the dimension. */
	boolean isAuth() default true;

	/** The row does not need to refer to a dimension row other than itself. */
	boolean exemptMe() default false;
}
