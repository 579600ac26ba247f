// Stand-in for Flutter's embedding, not the Flutter engine: only what this app calls.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/** Attaches added plugins to the engine's messenger and detaches them all on removeAll. */
public class PluginRegistry {

  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;

  public PluginRegistry(BinaryMessenger messenger) {
    binding = new FlutterPlugin.FlutterPluginBinding(messenger);
  }

  public void add(FlutterPlugin plugin) {
    // Duplicates attach again; Flutter ignores a repeated plugin class.
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  public void removeAll() {
    for (FlutterPlugin plugin : plugins) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }
}
