// Stand-in for the Flutter embedding's FlutterEngine and its DartExecutor (the Flutter engine and
// Dart VM can't run here): the executor's messenger plays the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context here, unlike Flutter's FlutterEngine, whose constructor takes one and attaches
 * the native engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
