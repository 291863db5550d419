/*
 * Wraps a value or a throwable in a Result and passes it to the callback.
 */
package app.util

inline fun <T> succeedWith(callback: (Result<T>) -> Unit, value: T) = callback(Result.success(value))
inline fun <T> failWith(callback: (Result<T>) -> Unit, failure: Throwable) = callback(Result.failure(failure))
