/*
 * Stand-in for the Flutter engine: it holds the Dart executor, whose messenger carries the
 * channels, and the registry of attached plug-ins.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins = new PluginRegistry(dartExecutor.getBinaryMessenger());

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plug-in, as the engine does when its activity goes away. */
    public void destroy() {
        plugins.removeAll();
    }
}
