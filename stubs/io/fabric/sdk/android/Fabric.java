// Stand-in for Fabric's entry point: the service is gone, so with() only keeps the context and
// kits it was given and returns the one instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;
    private final Context mContext;
    private final Object[] mKits;

    private Fabric(Context context, Object[] kits) {
        mContext = context.getApplicationContext();
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(context, kits);
        }
        return sInstance;
    }
}
