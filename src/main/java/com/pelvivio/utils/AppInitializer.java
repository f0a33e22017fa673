/*
 * Sets the default Calligraphy font configuration, with the font path read from the fontPath
 * attribute. It then reports completion to the listener on the same thread, before initialize
 * returns.
 */
package com.pelvivio.utils;

import android.content.Context;

import com.pelvivio.interfaces.InitListener;
import com.pelvivio.shirindavid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppInitializer {

    private final InitListener listener;

    public AppInitializer(Context context, InitListener listener) {
        this.listener = listener;
    }

    public void initialize() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build());
        listener.onComplete();
    }
}
