/*
 * Creates any storable class reflectively through its no-argument constructor, and logs any
 * failure before rethrowing it as a SiloRuntimeException.
 */
package com.melvatra.silo;

import android.util.Log;

/**
 * Creates storables through their no-argument constructor.
 */
class StorableFactory {

	/**
	 * Throws SiloRuntimeException naming the class when it cannot be instantiated.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Storable> T createStorable(Class<?> klass) {
		try {
			// The cast to T is erased at runtime, so a class that is not the expected storable
			// type fails only where the caller uses the result.
			return (T) klass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			Log.e(Silo.getLogIdent(), "Instantiation exception", e);
			throw new SiloRuntimeException("Class '" + klass.getSimpleName() + "' can't be instantiated");
		}
	}
}
