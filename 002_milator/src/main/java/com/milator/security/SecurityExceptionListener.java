/*
 * Callback that takes a ReportedSecurityException and returns a boolean outcome.
 */
package com.milator.security;

public interface SecurityExceptionListener {
	public boolean processException(ReportedSecurityException pReport);
}
