// Stand-in for Flutter's Android embedding, which no registry here serves: runs no Dart code.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context and runs no Dart, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
