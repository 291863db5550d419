/*
 * Runs the app end to end for demonstration: MainActivity starts from a shared-file intent, and
 * DartSide then calls each channel in turn while the replies are printed. The audio part asks once
 * without the permission to show the error, then grants it and seeds the library; the file part
 * reads the launch file and two later opens; the car part drives a CarHost; the widget part places
 * one widget per provider and prints their views.
 */
package com.vellara.musichub

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import app.util.PlatformChannelError
import app.util.ValueHelper
import com.vellara.musichub.widget.BottomControlsMusicWidgetProvider
import com.vellara.musichub.widget.CenterPlayMusicWidgetProvider
import com.vellara.musichub.widget.CoverPlayMusicWidgetProvider
import com.vellara.musichub.widget.NowPlayingMusicWidgetProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side, printing what each
 * channel answers. Run with `mvn -B test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val sent = File.createTempFile("sent", ".mp3").apply { writeText("the first song's bytes") }
        // Launching with a file gives getInitialFile something to report later.
        val launch = Intent(Intent.ACTION_VIEW, SharingApp.share(sent, "First Song.mp3"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val dart = DartSide(activity)
        audio(activity, dart)
        fileOpen(controller, dart)
        car(dart)
        widgets(activity, dart)
        println("a PlatformChannelError as Dart receives it -> " + ValueHelper.exceptionToList(PlatformChannelError("NO_PERMISSION", "Missing storage or audio permission", null)))
    }

    private fun audio(activity: MainActivity, dart: DartSide) {
        // Asked before the grant, so the reply is the NO_PERMISSION error list.
        println("audio_get querySongs without the audio permission -> " + dart.call("audio_get", "querySongs", mapOf<String, Any?>()))
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        activity.seedLibrary()
        // The same query as the plugin test, so page 2 of size 1 answers Calm Water with its
        // cached cover path.
        val query = mapOf("keyword" to " blue ", "page" to 2, "pageSize" to 1, "sortOrder" to "title", "sortBy" to "DESC", "withCover" to true)
        println("audio_get querySongs $query -> " + dart.call("audio_get", "querySongs", query))
        println("audio_get getSongCount {keyword: blue} -> " + dart.call("audio_get", "getSongCount", mapOf("keyword" to "blue")))
        println("audio_get getAlbumArt {albumId: 1} -> " + dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 1)))
        println("audio_get getAlbumArt {albumId: 2} -> " + dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 2)))
        val bytes = dart.call("audio_get", "getAlbumArtBytes", mapOf("albumId" to 1)) as ByteArray
        println("audio_get getAlbumArtBytes {albumId: 1} -> ${bytes.size} bytes: ${String(bytes)}")
        // Without albumId the reply is the INVALID error list.
        println("audio_get getAlbumArt {} -> " + dart.call("audio_get", "getAlbumArt", mapOf<String, Any?>()))
    }

    private fun fileOpen(controller: ActivityController<MainActivity>, dart: DartSide) {
        // A null targetDir puts the launch copy in cacheDir.
        val initial = dart.call("file_open_handler", "getInitialFile", mapOf("targetDir" to null)) as Map<*, *>
        println("file_open_handler getInitialFile -> $initial, holding: " + File(initial["path"] as String).readText())
        val inbox = File(controller.get().filesDir, "inbox")
        // Listening begins before the listener is set, so no report is missed.
        dart.listen("file_open_handler")
        println("file_open_handler setFileOpenListener {targetDir: $inbox} -> " + dart.call("file_open_handler", "setFileOpenListener", mapOf("targetDir" to inbox.path)))
        val second = File.createTempFile("sent", ".flac").apply { writeText("the second song's bytes") }
        // The same file is opened twice; the second time the copy under that name already holds
        // those bytes, so it is reported as cached.
        repeat(2) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, SharingApp.share(second, "Second Song.flac")))
            // Each open is heard as one call, taken off the front of the list.
            val opened = dart.heard.removeAt(0)
            println("file_open_handler ${opened.method} <- ${opened.arguments}, holding: " + File(opened.argument<String>("path")!!).readText())
        }
    }

    private fun widgets(activity: MainActivity, dart: DartSide) {
        val launcher = shadowOf(AppWidgetManager.getInstance(activity))
        // Places one widget of each provider with its layout and keys each widget id by the
        // provider's class name.
        val placed = listOf(
            CoverPlayMusicWidgetProvider::class.java to R.layout.widget_cover_play,
            NowPlayingMusicWidgetProvider::class.java to R.layout.widget_now_playing,
            BottomControlsMusicWidgetProvider::class.java to R.layout.widget_bottom_controls,
            CenterPlayMusicWidgetProvider::class.java to R.layout.widget_center_play,
        ).associate { (provider, layout) -> provider.simpleName to launcher.createWidget(provider, layout) }
        val song = mapOf("songTitle" to "Blue Morning", "artistName" to "Ava Lake", "isPlaying" to true, "isFavorite" to true, "hasNext" to false)
        println("android_music_widget updateSongData $song -> " + dart.call("android_music_widget", "updateSongData", song))
        // The cover is an 8×8 single-colour PNG encoded in memory.
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("android_music_widget updateCover {imageData: ${cover.size()} bytes of PNG} -> " + dart.call("android_music_widget", "updateCover", mapOf("imageData" to cover.toByteArray())))
        placed.forEach { (name, id) -> println("$name shows " + WidgetView(launcher.getViewFor(id))) }
        // Clicks play/pause on the now-playing widget, then asks for the pending action twice so
        // both replies are printed.
        WidgetView(launcher.getViewFor(placed.getValue("NowPlayingMusicWidgetProvider"))).click(R.id.widget_play_pause)
        repeat(2) { println("android_music_widget consumePendingAction -> " + dart.call("android_music_widget", "consumePendingAction")) }
        // Clearing redraws every widget, so the view printed next shows the cleared state.
        println("android_music_widget clear -> " + dart.call("android_music_widget", "clear"))
        println("NowPlayingMusicWidgetProvider shows " + WidgetView(launcher.getViewFor(placed.getValue("NowPlayingMusicWidgetProvider"))))
    }

    private fun car(dart: DartSide) {
        val car = CarHost()
        // Connecting creates the session and its first screen; the token count shows what reached
        // the playback manager.
        car.connect()
        println("car connected: top screen ${car.top()}; media playback tokens registered: ${car.tokens.size}")
        println("android_auto showToast {message: Saved} -> " + dart.call("android_auto", "showToast", mapOf("message" to "Saved")))
        println("car top screen: ${car.top()}")
        // Lets two seconds of posted main-looper work run before the screen is read again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        println("car top screen 2 s later: ${car.top()}")
        println("android_auto showAlertMessage {message: No network} -> " + dart.call("android_auto", "showAlertMessage", mapOf("message" to "No network")))
        println("car top screen: ${car.top()}")
        // The favorite flag and play mode are stored in AndroidAutoManager before the now-playing
        // screen is shown.
        val state = mapOf("isFavorite" to true, "playMode" to 1)
        println("android_auto updateNowPlaying $state -> " + dart.call("android_auto", "updateNowPlaying", state))
        println("android_auto showNowPlaying -> " + dart.call("android_auto", "showNowPlaying"))
        println("car top screen: ${car.top()}")
        // Listening on android_auto starts only now, just before the click.
        dart.listen("android_auto")
        // Presses the header action titled ♥ Loved on the media template at the top.
        car.click("♥ Loved")
        dart.heard.forEach { call -> println("android_auto ${call.method} <- ${call.arguments}") }
        // Counts pushes across a second showNowPlaying to show whether another screen is stacked.
        val pushed = car.screens.screensPushed.size
        println("android_auto showNowPlaying -> " + dart.call("android_auto", "showNowPlaying"))
        println("screens pushed by the second showNowPlaying: ${car.screens.screensPushed.size - pushed}")
    }
}
