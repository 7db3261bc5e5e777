package com.cdao.entity.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An entity class the rows can belong to. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignClass {
	Class<?> value();
}
