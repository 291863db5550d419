package com.vellara.musichub

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the Dart side of MainActivity's engine: calls a channel and keeps what the platform side
 * sends back on the channels it listens to.
 */
class DartSide(activity: MainActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val heard = ArrayList<Pair<String, MethodCall>>()

    /** A reply as Dart would see it: the value, or an error's [code, message, details], or "notImplemented". */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = "no answer"
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = listOf(errorCode, errorMessage, errorDetails)
            }
            override fun notImplemented() { answer = "notImplemented" }
        })
        ShadowLooper.idleMainLooper()
        return answer
    }

    fun listen(vararg channels: String) = channels.forEach { channel ->
        messenger.setDartListener(channel) { call, _ -> heard.add(channel to call) }
    }
}
