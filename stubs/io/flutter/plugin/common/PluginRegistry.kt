// Stand-in for Flutter's embedding: the listener type of ActivityPluginBinding.addOnNewIntentListener.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    /** Returns true when it handled the intent, which stops the later listeners. */
    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
