// Stand-in for the old Facebook Android SDK (a sign-in service that no registry serves): an error
// of the service's dialog.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
