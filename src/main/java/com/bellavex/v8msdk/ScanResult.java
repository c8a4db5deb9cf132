/*
 * Groups a scan with a contact; both fields stay null until assigned.
 */
package com.bellavex.v8msdk;

 public class ScanResult {
    public Scan scan;
    public Contact contact;
}
