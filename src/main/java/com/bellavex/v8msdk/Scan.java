/*
 * Pairs a transponder with the time this object was created; the transponder starts as null.
 */
package com.bellavex.v8msdk;

import java.util.Date;

public class Scan {
	@SuppressWarnings("WeakerAccess")
    public Transponder xpdr = null;

	@SuppressWarnings("WeakerAccess")
    public Date date=new Date();
}
