// Stand-in for Flutter's FlutterInjector (io.flutter): hands out the engine's FlutterLoader.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor(private val loader: FlutterLoader) {
    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector(FlutterLoader())

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
