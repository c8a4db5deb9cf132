/*
 * Lists the causes reported when a reader connection ends.
 */
package com.bellavex.v8msdk;

public enum V8mDisconnectionCause {
	bluetoothStatusChanged,
	connectionInterrupted,
	communicationError
}
