// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine and its DartExecutor: they only
// carry the messenger that the channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
