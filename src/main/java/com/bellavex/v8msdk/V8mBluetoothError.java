/*
 * Lists kinds of Bluetooth error; its only value is unavailable.
 */
package com.bellavex.v8msdk;

public enum V8mBluetoothError {
	unavailable
}
