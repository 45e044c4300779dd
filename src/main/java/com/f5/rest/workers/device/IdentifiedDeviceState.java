/*
 * Lists the lifecycle states an identified device record can hold; ACTIVE gates migration.
 */
package com.f5.rest.workers.device;

public class IdentifiedDeviceState {
	public static enum State {
		IDLE,
		PENDING,
		FRAMEWORK_DEPLOYMENT_PENDING,
		CERTIFICATE_INSTALL,
		ACTIVE,
		POST_FAILED,
		PENDING_DELETE,
		VALIDATION_FAILED,
		UNDISCOVERED;
	}
}
