// Stand-in for Flutter's BinaryMessenger: in process and without a codec, it routes a call from the
// Dart side to the handler set for that channel name, and a platform call to the Dart side's
// listener on that channel.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val dartListeners = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        // The handler runs inside send; in Flutter, Dart gets the reply later, through a Future.
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** The Dart side listens on [channel] for what the platform side invokes. */
    fun setDartListener(channel: String, listener: MethodChannel.MethodCallHandler?) {
        if (listener == null) dartListeners.remove(channel) else dartListeners[channel] = listener
    }
}
