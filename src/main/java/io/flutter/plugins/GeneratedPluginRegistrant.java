package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's list of its Flutter plugins, registered with each engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new vallator.CfBaseLogPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_base_log, vallator.CfBaseLogPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new top.brimetor.cf_mapview.CfMapviewPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_mapview, top.brimetor.cf_mapview.CfMapviewPlugin", e);
        }
    }
}
