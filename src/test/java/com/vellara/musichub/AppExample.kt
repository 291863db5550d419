package com.vellara.musichub

import app.util.PlatformChannelError
import app.util.ValueHelper
import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        audio(activity, dart)
        println("file_open_handler getInitialFile -> " + dart.call("file_open_handler", "getInitialFile", mapOf<String, Any?>()))
        println("android_auto showNowPlaying -> " + dart.call("android_auto", "showNowPlaying"))
        println("android_music_widget consumePendingAction -> " + dart.call("android_music_widget", "consumePendingAction"))
        println("a PlatformChannelError as Dart receives it -> " + ValueHelper.exceptionToList(PlatformChannelError("NO_PERMISSION", "Missing storage or audio permission", null)))
    }

    private fun audio(activity: MainActivity, dart: DartSide) {
        println("audio_get querySongs without the audio permission -> " + dart.call("audio_get", "querySongs", mapOf<String, Any?>()))
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        activity.seedLibrary()
        val query = mapOf("keyword" to " blue ", "page" to 2, "pageSize" to 1, "sortOrder" to "title", "sortBy" to "DESC", "withCover" to true)
        println("audio_get querySongs $query -> " + dart.call("audio_get", "querySongs", query))
        println("audio_get getSongCount {keyword: blue} -> " + dart.call("audio_get", "getSongCount", mapOf("keyword" to "blue")))
        println("audio_get getAlbumArt {albumId: 1} -> " + dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 1L)))
        println("audio_get getAlbumArt {albumId: 2} -> " + dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 2L)))
        val bytes = dart.call("audio_get", "getAlbumArtBytes", mapOf("albumId" to 1L)) as ByteArray
        println("audio_get getAlbumArtBytes {albumId: 1} -> ${bytes.size} bytes: ${String(bytes)}")
        println("audio_get getAlbumArt {} -> " + dart.call("audio_get", "getAlbumArt", mapOf<String, Any?>()))
    }
}
