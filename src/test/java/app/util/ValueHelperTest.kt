/*
 * Checks ValueHelper's deep equality and hashing, its error encoding for the channel, and the
 * Result callbacks succeedWith and failWith.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValueHelperTest {
    /**
     * Unlike JUnit's assertSame, this checks deep equality and that both deep hash codes agree, as
     * a lookup by key would need.
     */
    private fun assertSame(a: Any?, b: Any?) {
        assertTrue(ValueHelper.deepEquals(a, b))
        assertEquals(ValueHelper.deepHashCode(a), ValueHelper.deepHashCode(b))
    }

    @Test
    fun deepEqualsComparesContentAndHashesAgree() {
        assertSame(listOf(1, listOf("a", byteArrayOf(1, 2))), listOf(1, listOf("a", byteArrayOf(1, 2))))
        // Array keys are compared by content, and entry order does not matter.
        assertSame(mapOf(intArrayOf(1) to "x", "k" to longArrayOf(3)), mapOf("k" to longArrayOf(3), intArrayOf(1) to "x"))
        assertSame(arrayOf<Any?>(null, "a"), arrayOf<Any?>(null, "a"))
        assertFalse(ValueHelper.deepEquals(listOf(1, 2), listOf(2, 1)))
        assertFalse(ValueHelper.deepEquals(mapOf("k" to 1), mapOf("j" to 1)))
        // An IntArray and a LongArray holding the same value do not match.
        assertFalse(ValueHelper.deepEquals(intArrayOf(1), longArrayOf(1)))
    }

    @Test
    fun signedZerosAndNaNsAreEqualInDoublesAndFloats() {
        // Unlike Double.equals, which tells -0.0 from 0.0, deepEquals treats them as equal, and
        // NaN equals NaN as well.
        assertSame(-0.0, 0.0)
        assertSame(Double.NaN, Double.NaN)
        assertSame(-0.0f, 0.0f)
        assertSame(Float.NaN, Float.NaN)
        assertSame(doubleArrayOf(-0.0, Double.NaN), doubleArrayOf(0.0, Double.NaN))
        assertSame(floatArrayOf(-0.0f, Float.NaN), floatArrayOf(0.0f, Float.NaN))
        assertFalse(ValueHelper.deepEquals(doubleArrayOf(1.0), doubleArrayOf(1.0, 2.0)))
    }

    @Test
    fun exceptionToListEncodesChannelErrorsAndOtherThrowables() {
        assertEquals(listOf("INVALID", "albumId required", 7), ValueHelper.exceptionToList(PlatformChannelError("INVALID", "albumId required", 7)))
        val cause = IllegalStateException("disk")
        val other = ValueHelper.exceptionToList(RuntimeException("boom", cause))
        // Other throwables become the simple class name, their toString, and a text that starts
        // with the cause and then the stack trace.
        assertEquals(listOf("RuntimeException", "java.lang.RuntimeException: boom"), other.take(2))
        assertTrue((other[2] as String).startsWith("Cause: $cause, Stacktrace: java.lang.RuntimeException: boom"))
        // A null element still yields a one-element list.
        assertEquals(listOf(null), ValueHelper.singletonList(null))
    }

    @Test
    fun resultCallbacksHandOnSuccessOrFailure() {
        val seen = ArrayList<Result<Int>>()
        val failure = IllegalArgumentException("bad")
        succeedWith(seen::add, 3)
        failWith(seen::add, failure)
        assertEquals(listOf(Result.success(3), Result.failure<Int>(failure)), seen)
    }
}
