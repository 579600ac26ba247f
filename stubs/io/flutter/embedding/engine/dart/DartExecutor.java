// Stand-in for Flutter's embedding, not the Flutter engine: only what this app calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {

  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
