/*
 * Bridges the "android_auto" channel and the car session: calls from Dart go to whichever
 * AndroidAutoSession last registered through onSessionCreated, and sendEvent pushes car-side
 * events back as "onEvent" calls. The favorite flag and play mode live here, not in the session,
 * so they outlast onSessionDestroyed and are there for the next session.
 */
package com.vellara.musichub.android_auto

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Joins the "android_auto" channel to the car session that is running, if any, and keeps the
 * now-playing state that NowPlayingScreen reads.
 */
object AndroidAutoManager : MethodChannel.MethodCallHandler {
    var currentSession: AndroidAutoSession? = null
        private set
    var isFavorite = false
        private set
    var playMode = 0
        private set
    /**
     * Stays null until attach runs, so events sent before then are dropped without error.
     */
    private var channel: MethodChannel? = null

    fun attach(channel: MethodChannel) {
        this.channel = channel
        channel.setMethodCallHandler(this)
    }

    fun onSessionCreated(session: AndroidAutoSession) {
        currentSession = session
    }

    fun onSessionDestroyed() {
        currentSession = null
    }

    fun sendEvent(name: String, action: String, data: Map<String, Any?>) {
        channel?.invokeMethod("onEvent", mapOf("name" to name, "action" to action, "data" to data))
    }

    // Without a car session the calls do nothing but still succeed.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Read once, so a session ending mid-call does not switch targets halfway through.
        val session = currentSession
        when (call.method) {
            "showAlertMessage" -> session?.showAlertMessage(call.argument<String>("message") ?: "")
            "showToast" -> session?.showToast(call.argument<String>("message") ?: "")
            "showNowPlaying" -> session?.showNowPlayingScreen()
            "updateNowPlaying" -> {
                // Only keys present in the call overwrite the stored values, and they are stored
                // even when no car is connected.
                call.argument<Boolean>("isFavorite")?.let { isFavorite = it }
                call.argument<Int>("playMode")?.let { playMode = it }
                @Suppress("UNCHECKED_CAST")
                session?.updateNowPlaying(call.arguments as? Map<String, Any?> ?: emptyMap())
            }
            else -> return result.notImplemented()
        }
        result.success(null)
    }
}
