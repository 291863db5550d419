// Stand-in for Flutter's embedding: what an ActivityAware plugin gets from the hosting activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityPluginBinding {
    val activity: Activity

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
