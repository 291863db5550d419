package app.util

/**
 * An error meant for the Dart side: exceptionToList turns it into [code, message, details].
 */
class PlatformChannelError(
    val code: String,
    override val message: String?,
    val details: Any?,
) : Throwable(message)
