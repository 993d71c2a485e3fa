/*
 * Unchecked exception for internal Silo faults; the message gets a fixed prefix.
 */
package com.melvatra.silo;

public class SiloInternalException extends RuntimeException {
	private static final long serialVersionUID = -8183232880710171166L;
	
	public SiloInternalException(String message) {
		super("[Silo internal error]"+message);
	}
}
