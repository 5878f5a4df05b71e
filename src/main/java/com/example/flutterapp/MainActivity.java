/*
 * Registers three Dart-facing channels once the Flutter engine is configured: a single
 * MlHitDetector instance serves both an event stream and a method channel, so calls and streamed
 * events share its state, while a third channel answers build-configuration queries from compiled
 * constants.
 */
package com.example.flutterapp;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    private static final String EVENT_CHANNEL_ML = "mlHitDetector.eventChannel";
    private static final String METHOD_CHANNEL_ML = "mlHitDetector.methodChannel";
    private static final String CHANNEL_BUILD_CONFIG = "build_config.methodChannel";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Runs the base FlutterActivity engine setup before any custom channels are added.
        super.configureFlutterEngine(flutterEngine);

        // One instance is created per engine configuration and handed to both ML channels below.
        MlHitDetector mlHitDetector = new MlHitDetector(getBaseContext());
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_ML)
                .setStreamHandler(mlHitDetector);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_ML)
                .setMethodCallHandler(mlHitDetector);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_BUILD_CONFIG)
                .setMethodCallHandler(
                        (call, result) -> {
                            switch (call.method) {
                                case "getAuthLink":
                                    result.success(BuildConfig.AUTH_LINK);
                                    break;
                                case "getBundleId":
                                    result.success(BuildConfig.APPLICATION_ID);
                                    break;
                                // Any other method name reports not-implemented, which the Dart
                                // caller receives as a MissingPluginException.
                                default:
                                    result.notImplemented();
                                    break;
                            }
                        });
    }
}
