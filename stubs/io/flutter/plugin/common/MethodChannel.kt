// Stand-in for Flutter's embedding: a named channel on a BinaryMessenger, in process, no codec.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** Hands the call to the listener the Dart side set on this channel; without one it is dropped. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListeners[name]?.onMethodCall(MethodCall(method, arguments), NO_REPLY)
    }

    private companion object {
        val NO_REPLY = object : Result {
            override fun success(result: Any?) = Unit

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit

            override fun notImplemented() = Unit
        }
    }
}
