/*
 * Marks a field as a reference to another stored object, stored in a column named after the field
 * plus "_id".
 */
package com.melvatra.silo.associations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface BelongsTo {
	
	

}
