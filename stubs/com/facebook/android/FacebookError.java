// Stand-in for the old Facebook Android SDK (a sign-in service that no registry serves): an error
// reported by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
