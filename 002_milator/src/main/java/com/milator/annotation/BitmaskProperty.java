package com.MilaTor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an int bean property (its field or its setter) whose value is posted
 * as a bit mask: several request values of the same name OR'ed together.
 * BaseServlet reads such a property with ParameterParser.getMaskParameter().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface BitmaskProperty {
}
