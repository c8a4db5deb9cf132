/*
 * Holds the tag that the SDK passes to its android.util.Log calls.
 */
package com.bellavex.v8msdk;

public class V8mApplication {
    public static final String TAG = "V8MDSK";

}
