/*
 * Lists the outcomes of contact operations: success first, then the kinds of failure.
 */
package com.bellavex.v8msdk;

public enum V8mContactStatus {
	success,
	contactReadTimeout,
	badData,
	writeOperationFailed,
	wrongChip,
	protocolError
}
