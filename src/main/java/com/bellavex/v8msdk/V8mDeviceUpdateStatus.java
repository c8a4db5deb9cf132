/*
 * Outcomes of a reader update; ReaderUpdater reports the locking, slice upload and unlocking
 * failures.
 */
package com.bellavex.v8msdk;

public enum V8mDeviceUpdateStatus {
	successful,
	failed,
	unableToStart,
	initializationError,
	readerLockingFailed,
	sliceUploadFailed,
	readerUnlockingFailed
}
