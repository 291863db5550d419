package com.vellara.musichub

import app.util.PlatformChannelError
import app.util.ValueHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side, printing what each
 * channel answers. Run with `mvn -B test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        println("audio_get getSongCount -> " + dart.call("audio_get", "getSongCount", mapOf("keyword" to "")))
        println("file_open_handler getInitialFile -> " + dart.call("file_open_handler", "getInitialFile", mapOf<String, Any?>()))
        println("android_auto showNowPlaying -> " + dart.call("android_auto", "showNowPlaying"))
        println("android_music_widget consumePendingAction -> " + dart.call("android_music_widget", "consumePendingAction"))
        println("a PlatformChannelError as Dart receives it -> " + ValueHelper.exceptionToList(PlatformChannelError("NO_PERMISSION", "Missing storage or audio permission", null)))
    }
}
