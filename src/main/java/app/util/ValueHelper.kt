/*
 * Compares and hashes values by content rather than identity, so primitive arrays, object arrays,
 * lists and maps nest and match element by element. deepEquals and deepHashCode apply the same
 * -0.0 and NaN rules to doubles and floats, so values that compare equal also hash equal.
 * exceptionToList and singletonList shape results into lists, with an error as three entries.
 */
package app.util

import android.util.Log

object ValueHelper {
    fun deepEquals(a: Any?, b: Any?): Boolean {
        if (a === b) return true
        if (a == null || b == null) return false

        // Arrays of different element types, e.g. IntArray against LongArray, match no branch and
        // fall through to ==, which compares references.
        if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
        if (a is IntArray && b is IntArray) return a.contentEquals(b)
        if (a is LongArray && b is LongArray) return a.contentEquals(b)
        if (a is DoubleArray && b is DoubleArray) {
            if (a.size != b.size) return false
            // Elements go through doubleEquals, so -0.0 matches 0.0 and NaN matches NaN.
            return a.indices.all { doubleEquals(a[it], b[it]) }
        }
        if (a is FloatArray && b is FloatArray) {
            if (a.size != b.size) return false
            return a.indices.all { floatEquals(a[it], b[it]) }
        }
        if (a is Array<*> && b is Array<*>) {
            if (a.size != b.size) return false
            return a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is List<*> && b is List<*>) {
            if (a.size != b.size) return false
            return a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is Map<*, *> && b is Map<*, *>) {
            if (a.size != b.size) return false
            return a.all { (k, v) ->
                val key = b.keys.firstOrNull { deepEquals(k, it) } ?: return false
                deepEquals(v, b[key])
            }
        }
        if (a is Double && b is Double) return doubleEquals(a, b)
        if (a is Float && b is Float) return floatEquals(a, b)
        // Mixed number types, such as a Double against a Float, reach here and use the boxed
        // equals, which is false across types.
        return a == b
    }

    fun deepHashCode(value: Any?): Int {
        if (value == null) return 0
        if (value is ByteArray) return value.contentHashCode()
        if (value is IntArray) return value.contentHashCode()
        if (value is LongArray) return value.contentHashCode()
        // Each element is folded as acc * 31 + hash, starting from 1, with the element hashes
        // following the deepEquals rules.
        if (value is DoubleArray) return value.fold(1) { acc, e -> acc * 31 + doubleHashCode(e) }
        if (value is FloatArray) return value.fold(1) { acc, e -> acc * 31 + floatHashCode(e) }
        if (value is Array<*>) return value.fold(1) { acc, e -> acc * 31 + deepHashCode(e) }
        if (value is List<*>) return value.fold(1) { acc, e -> acc * 31 + deepHashCode(e) }
        // Entry hashes are summed, so the result does not depend on map order; * binds tighter
        // than infix xor, giving (key * 31) xor value.
        if (value is Map<*, *>) return value.entries.fold(0) { acc, e -> acc + (deepHashCode(e.key) * 31 xor deepHashCode(e.value)) }
        if (value is Double) return doubleHashCode(value)
        if (value is Float) return floatHashCode(value)

        return value.hashCode()
    }

    // -0.0 and 0.0 count as equal, and NaN counts as equal to NaN.
    fun doubleEquals(a: Double, b: Double): Boolean {
        val aNorm = if (a == 0.0) 0.0 else a
        val bNorm = if (b == 0.0) 0.0 else b
        return aNorm == bNorm || (a.isNaN() && b.isNaN())
    }

    fun doubleHashCode(d: Double): Int {
        // doubleToLongBits gives -0.0 and 0.0 different bits, so the value is normalized first to
        // match doubleEquals; it also maps every NaN to a single bit pattern.
        val normalized = if (d == 0.0) 0.0 else d
        val bits = java.lang.Double.doubleToLongBits(normalized)
        // The high and low 32 bits are folded together into one Int.
        return (bits xor (bits ushr 32)).toInt()
    }

    fun floatEquals(a: Float, b: Float): Boolean {
        // Floats follow the same -0.0 and NaN rules as doubleEquals.
        val aNorm = if (a == 0.0f) 0.0f else a
        val bNorm = if (b == 0.0f) 0.0f else b
        return aNorm == bNorm || (a.isNaN() && b.isNaN())
    }

    fun floatHashCode(f: Float): Int {
        val normalized = if (f == 0.0f) 0.0f else f
        // Normalizing first keeps -0.0 and 0.0 on one hash, and floatToIntBits gives every NaN the
        // same bits.
        return java.lang.Float.floatToIntBits(normalized)
    }

    fun exceptionToList(exception: Throwable): List<Any?> {
        if (exception is PlatformChannelError) {
            // A PlatformChannelError becomes its code, message and details in that order.
            return exception.run { listOf(code, message, details) }
        } else {
            val runtimeType = exception.javaClass.simpleName
            val detailedToString = exception.toString()
            val cause = exception.cause
            val stacktrace = Log.getStackTraceString(exception)
            // Any other throwable becomes its class simple name, its toString, and one string
            // holding the cause and the full stack trace.
            return listOf(runtimeType, detailedToString, "Cause: $cause, Stacktrace: $stacktrace")
        }
    }

    /**
     * Wraps a single result, which may be null, as a one-element list.
     */
    fun singletonList(result: Any?): List<Any?> = listOf(result)
}
