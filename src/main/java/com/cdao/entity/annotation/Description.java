/*
 * Runtime annotation on an entity class or field giving the text shown for it; RUNTIME retention
 * lets reflection read it.
 */
package com.cdao.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Text shown for the entity or field. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Description {
	String value() default "";
}
