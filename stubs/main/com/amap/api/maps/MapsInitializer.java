// Stand-in for AMap's MapsInitializer (com.amap.api.maps): the privacy consent the SDK asks for
// and the application context the SDK works with.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static Context context;
    /**
     * These flags are stored but never read, so maps work here without consent, unlike the real
     * SDK.
     */
    private static boolean privacyAgreed;
    private static boolean privacyShown;

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        MapsInitializer.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        initialize(context);
        privacyAgreed = isAgree;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        initialize(context);
        privacyShown = isContains && isShow;
    }
}
