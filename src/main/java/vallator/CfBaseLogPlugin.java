/*
 * Connects a Flutter method channel to the CfLogger singleton. On attach it creates the channel,
 * initialises the logger with the application context and hands the channel to the logger so log
 * lines can be echoed back to Dart. Incoming calls then write log lines, set device info, start an
 * upload or report the Android release.
 */
package vallator;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class CfBaseLogPlugin implements
        FlutterPlugin,
        MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cf_base_log");
        channel.setMethodCallHandler(this);
        // init returns early after its first completed call, so attaching again does not
        // reconfigure logging.
        CfLogger.init(flutterPluginBinding.getApplicationContext());
        CfLogger.getInstance().setChannel(channel);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // getPlatformVersion replies with the version, unknown methods get notImplemented and the
        // other cases answer null once their work is handed on.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;

            case "vallator":
                // Expects a plain string argument, which is logged at info level.
                String msg = call.arguments();
                CfLogger.getInstance().log(msg);
                result.success(null);
                break;

            case "uploadLog":
                // Non-map or missing arguments are replaced with an empty map, so upload always
                // receives a map.
                if (call.arguments instanceof HashMap)
                    CfLogger.getInstance().upload((HashMap<String, Object>) call.arguments);
                else
                    CfLogger.getInstance().upload(new HashMap<String, Object>());
                result.success(null);
                break;

            case "vallatorWithLevel":
                // Expects a map with msg and an optional integer level; see CfLogger.logWithLevel
                // for how the level is mapped.
                CfLogger.getInstance().logWithLevel((HashMap<String, Object>) call.arguments());
                result.success(null);
                break;

            case "setup_vallator":
                // Without a map the call still succeeds, but the device info is left unchanged.
                if (call.arguments instanceof HashMap) {
                    HashMap<String, Object> args = (HashMap) call.arguments;
                    CfLogger.getInstance().setDeviceInfo((String) args.get("deviceID"), (String) args.get("biz"));
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is cleared; CfLogger keeps its own reference to the channel.
        channel.setMethodCallHandler(null);
    }
}
