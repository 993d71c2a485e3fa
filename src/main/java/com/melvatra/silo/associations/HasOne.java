/*
 * Marks a field holding one associated object of the field's own type, whose table refers back
 * through foreignField plus "_id".
 */
package com.melvatra.silo.associations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface HasOne {
	public String foreignField();
	public boolean dependent() default false;
}
