/*
 * Marks a field as a plain stored column. Runtime retention lets StorableInfo find it through
 * reflection.
 */
package com.melvatra.silo.associations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DatabaseField {

}
