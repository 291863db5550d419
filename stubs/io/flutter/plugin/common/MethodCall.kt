// Stand-in for Flutter's embedding: a call from the Dart side, its arguments passed as they are.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, where Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
