package com.pelvivio.interfaces;

/**
 * Callback pair around a licence check: onStart before the query, onEnd with its result.
 */
public interface LicenseListener {
    void onStart();

    void onEnd(String packageName, String responseCode, String extraMessage);
}
