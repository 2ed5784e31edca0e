/*
 * Unchecked exception for failures while retrieving DRM info, with a message and an optional
 * cause.
 */
package com.vmware.hms.sdrs.entities;

public class DrmInfoRetrievalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DrmInfoRetrievalException(String message) {
		super(message);
	}

	public DrmInfoRetrievalException(String message, Exception cause) {
		super(message, cause);
	}
}
