/*
 * Runs once when the app process starts. It stores the application context in a static volatile
 * field for code that has no Context of its own, then maps four system typeface names to bundled
 * Roboto font files through FontsOverride.
 */
package com.belnevo.skynetx.linked.main;

import android.app.Application;
import android.content.Context;

import com.belnevo.skynetx.linked.utils.FontsOverride;

public class LinkedApplication extends Application {

    public static volatile Context applicationContext;


    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/roboto_light.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/roboto_bold.ttf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/roboto_light.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/roboto_light.ttf");
    }
}
