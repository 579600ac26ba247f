// Stand-in for Flutter's embedding, not the Flutter engine: only what this app calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Delivers a method call sent on a channel to the handler set under that channel's name. */
public class BinaryMessenger {

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** What Dart's invokeMethod does: with no handler on the channel, the call is not implemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // Runs synchronously; Flutter delivers channel messages asynchronously.
      handler.onMethodCall(call, result);
    }
  }
}
