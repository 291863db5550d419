package com.vellara.musichub

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import mediastore.MediaStoreProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the Dart side of MainActivity's engine: calls a channel and keeps what the platform side
 * sends back on the channels it listens to.
 */
class DartSide(activity: MainActivity) {
    /**
     * The !! needs an activity that has been through onCreate, because the engine is only made
     * there.
     */
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val heard = ArrayList<MethodCall>()

    /** A reply as Dart would see it: the value, or an error's [code, message, details], or "notImplemented". */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // This value stays "no answer" if the handler never replies, even after the looper is
        // drained, so a test can tell a missing reply from a success with null.
        var answer: Any? = "no answer"
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // An error comes back as a list, so error("E", "bad", null) gives ["E", "bad",
                // null].
                answer = listOf(errorCode, errorMessage, errorDetails)
            }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Runs the tasks already posted to the main looper, so a reply sent from a posted task is
        // still captured before the return.
        ShadowLooper.idleMainLooper()
        // Each reply overwrites answer, so if a handler replied more than once, the last reply
        // wins.
        return answer
    }

    /**
     * A second listen on the same channel replaces its listener, and heard is never cleared, so it
     * holds every call since the first listen.
     */
    fun listen(vararg channels: String) = channels.forEach { channel ->
        messenger.setDartListener(channel) { call, _ -> heard.add(call) }
    }
}

/** Inserts a song into the MediaStore stand-in as the system's scanner would; flags not given stay NULL. */
fun MainActivity.insertSong(title: String, artist: String, album: String, albumId: Long, durationMs: Long, vararg flags: String) {
    contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put("title", title)
        put("artist", artist)
        put("album", album)
        put("album_id", albumId)
        put("duration", durationMs)
        // The size is derived from the duration, so 210_000 ms gives 3_360_000.
        put("_size", durationMs * 16)
        put("mime_type", "audio/mpeg")
        put("is_music", 1)
        // Each named flag column gets 1, so passing "is_ringtone" stores is_ringtone = 1.
        flags.forEach { put(it, 1) }
    })
}

/**
 * Registers the MediaStore stand-in with five songs: three that match "blue" (by title or artist),
 * one under 30 s and one ringtone; album 1 has a cover, album 2 none.
 */
fun MainActivity.seedLibrary() {
    // Registering the provider under "media" must come before the inserts, or the resolver has no
    // provider for these URIs.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    insertSong("Blue Morning", "Ava Lake", "Harbor Lights", 1, 210_000)
    insertSong("Calm Water", "Blue Quartet", "Harbor Lights", 1, 198_000)
    insertSong("Night Blue", "Ben Stone", "City Echoes", 2, 185_000)
    insertSong("Blue Intro", "Ava Lake", "Harbor Lights", 1, 20_000)
    insertSong("Blue Ring", "Ben Stone", "City Echoes", 2, 40_000, "is_ringtone")
    // Only album 1 gets cover bytes, so opening album 2's art fails in the provider.
    contentResolver.insert(Uri.parse("content://media/external/audio/albumart"), ContentValues().apply {
        put("album_id", 1L)
        put("data", "cover of Harbor Lights".toByteArray())
    })
}
