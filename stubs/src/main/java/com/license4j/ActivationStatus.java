// Stand-in for com.license4j.ActivationStatus (license4j runtime library, not served by any registry).
package com.license4j;

/**
 * The state of a licence's online activation.
 */
public enum ActivationStatus {
	ACTIVATION_REQUIRED,
	ACTIVATION_NOT_REQUIRED,
	ACTIVATION_COMPLETED,
	ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER,
	MULTIPLE_ACTIVATION_LIMIT_REACHED,
	ACTIVATION_SERVER_CONNECTION_ERROR,
	LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER
}
