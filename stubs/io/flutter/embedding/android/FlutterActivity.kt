// Stand-in for Flutter's FlutterActivity: creates the engine, lets the app configure it, and
// attaches each ActivityAware plugin to this activity.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private val newIntentListeners = ArrayList<PluginRegistry.NewIntentListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        val binding = object : ActivityPluginBinding {
            override val activity: Activity = this@FlutterActivity

            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
                newIntentListeners.add(listener)
            }
        }
        engine.plugins.all.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        newIntentListeners.firstOrNull { it.onNewIntent(intent) }
    }

    override fun onDestroy() {
        // Plugins are always fully detached here; Flutter calls
        // onDetachedFromActivityForConfigChanges instead when the activity is changing
        // configurations.
        flutterEngine?.plugins?.let { plugins ->
            plugins.all.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            plugins.removeAll()
        }
        newIntentListeners.clear()
        super.onDestroy()
    }
}
