/*
 * Marks a field holding many associated objects of class klass that point back through
 * foreignField. Dependent defaults to false and feeds hasDependentsForClass.
 */
package com.melvatra.silo.associations;

import com.melvatra.silo.Storable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface HasMany {
	public Class<? extends Storable> klass();
	public String foreignField();
	public boolean dependent() default false;
}
