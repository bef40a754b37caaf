/*
 * registerWith adds twelve plugins to the engine in a fixed order, each inside its own try block.
 * A plugin that fails to construct or register is logged under TAG, and the rest still go in.
 * Every call creates fresh plugin instances, except the payment plugin taken from INSTANCE, which
 * all engines share. Each log message names both the plugin and its class.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's list of its Flutter plugins, registered with each engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Call once per engine; plugins attach in the order they are added.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        // Only Exception is caught here; an Error thrown by a plugin ends registration.
        try {
            flutterEngine.getPlugins().add(new vallator.CfBaseLogPlugin());
        } catch (Exception e) {
            // Logging and moving on leaves this plugin unregistered, so its channel has no native
            // handler.
            Log.e(TAG, "Error registering plugin cf_base_log, vallator.CfBaseLogPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new top.brimetor.cf_location.CfLocationPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_location, top.brimetor.cf_location.CfLocationPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.wechat2.WechatLoginPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_login_wechat, app.wechat2.WechatLoginPlugin", e);
        }
        try {
            // Attaching this plugin opens the cf_login channel; the activity binding follows later
            // from the engine.
            flutterEngine.getPlugins().add(new app.plugin.App());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_login, app.plugin.App", e);
        }
        try {
            flutterEngine.getPlugins().add(new push.flutter.PushPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin push, push.flutter.PushPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new top.brimetor.cf_mapview.CfMapviewPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_mapview, top.brimetor.cf_mapview.CfMapviewPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.share.tencent.TalveRenPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_share, app.share.tencent.TalveRenPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new pub.brimetor.top.cf_ali_pay.CfAliPayPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_ali_pay, pub.brimetor.top.cf_ali_pay.CfAliPayPlugin", e);
        }
        try {
            // A Kotlin object's single instance, so every engine gets the same plugin object
            // rather than a new one.
            flutterEngine.getPlugins().add(wechat.pay.WechatPayPlugin.INSTANCE);
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_wechat_pay, wechat.pay.WechatPayPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new plugin.BasePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin fplugin_base, plugin.BasePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new plugin.uikit.UikitPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_uikit, plugin.uikit.UikitPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new flutter.platform.FlutterPlatformVersionPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cf_base_mvvm, flutter.platform.FlutterPlatformVersionPlugin", e);
        }
    }
}
