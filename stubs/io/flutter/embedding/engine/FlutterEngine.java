// Stand-in for Flutter's embedding, not the Flutter engine: only what this app calls.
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

  /** Detaches every plugin. */
  public void destroy() {
    // Only detaches plugins, unlike Flutter's full shutdown.
    plugins.removeAll();
  }
}
