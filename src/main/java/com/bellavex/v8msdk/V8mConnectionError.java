/*
 * Lists the reasons a reader connection can fail, from timeouts and bad answers to Bluetooth
 * discovery failures.
 */
package com.bellavex.v8msdk;

public enum  V8mConnectionError {
	connectionTimeout,
	badAnswer,
	connectionOutOfState,
	connectionRefused,
	bluetoothServiceUnavailable,
	bluetoothServicesDiscoveryFailed,
	bluetoothCharacteristicUnavailable,
	bluetoothCharacteristicsDiscoveryFailed
}
