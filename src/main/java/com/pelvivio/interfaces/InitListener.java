/*
 * Callback with one method, which AppInitializer calls once its setup has run.
 */
package com.pelvivio.interfaces;

public interface InitListener {
    void onComplete();
}
