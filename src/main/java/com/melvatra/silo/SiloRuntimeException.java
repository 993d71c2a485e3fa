/*
 * Unchecked exception with a plain message; initializeClass throws it on failed instantiation.
 */
package com.melvatra.silo;

public class SiloRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 4254676064175232720L;

	public SiloRuntimeException(String message) {
		super(message);
	}
}
