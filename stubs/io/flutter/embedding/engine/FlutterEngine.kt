// Stand-in for Flutter's engine: no Dart VM; it holds the plugins and the messenger through which
// the Dart side (here the example and the tests) talks to them.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        val all = ArrayList<FlutterPlugin>()

        /**
         * Unlike Flutter, a plugin added after the activity is attached gets no
         * onAttachedToActivity here.
         */
        fun add(plugin: FlutterPlugin) {
            all.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            all.forEach { it.onDetachedFromEngine(binding) }
            all.clear()
        }
    }
}
