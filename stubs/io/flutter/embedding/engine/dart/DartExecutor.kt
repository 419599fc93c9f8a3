// Stand-in for Flutter's Android embedding, which no registry here serves.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without arguments, unlike Flutter's, which needs FlutterJNI and assets.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
