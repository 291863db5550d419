/*
 * Robolectric tests of the home-screen music widgets. Each test places a widget through the shadow
 * AppWidgetManager and then either sends calls on the "android_music_widget" channel or writes
 * MusicWidgetStore directly. It reads the drawn views back with WidgetView. The stored song and
 * cover persist, so a widget placed after a write still draws them, and widgets already placed are
 * redrawn by later updates. png builds real PNG bytes so that cover decoding succeeds, and song
 * sends the song fields with a fixed artist and favorite set to true.
 */
package com.vellara.musichub.widget

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import com.vellara.musichub.DartSide
import com.vellara.musichub.MainActivity
import com.vellara.musichub.R
import com.vellara.musichub.WidgetView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicWidgetTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    /**
     * This is a getter rather than a stored value because activity is only set in setUp.
     */
    private val launcher get() = shadowOf(AppWidgetManager.getInstance(activity))

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
    }

    /**
     * Every style is placed with the now-playing layout id, and each provider's update then draws
     * its own views, as the differing results in eachStyleDrawsTheStoredState show.
     */
    private fun place(provider: Class<out MusicWidgetProvider> = NowPlayingMusicWidgetProvider::class.java) =
        launcher.createWidget(provider, R.layout.widget_now_playing)

    private fun shown(id: Int) = WidgetView(launcher.getViewFor(id))

    /**
     * Compresses a blank size-by-size ARGB_8888 bitmap at quality 100, so png(8) decodes to an 8x8
     * cover.
     */
    private fun png(size: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun song(isPlaying: Boolean = true, hasNext: Boolean = false, title: String = "Song") = dart.call(
        "android_music_widget",
        "updateSongData",
        mapOf("songTitle" to title, "artistName" to "Artist", "isPlaying" to isPlaying, "isFavorite" to true, "hasNext" to hasNext),
    )

    @Test
    fun eachStyleDrawsTheStoredState() {
        // The flags true, true, false come out as the pause icon, favorite on and a dimmed next
        // button (alpha 80).
        MusicWidgetStore.writeSongData(activity, "Song", "Artist", true, true, false)
        MusicWidgetStore.writeCover(activity, png(8))
        val drawn = listOf(
            CoverPlayMusicWidgetProvider::class.java,
            NowPlayingMusicWidgetProvider::class.java,
            BottomControlsMusicWidgetProvider::class.java,
            CenterPlayMusicWidgetProvider::class.java,
        ).map { shown(place(it)).toString() }
        // Only the now-playing style shows the title and artist. Only it and the bottom-controls
        // style show favorite and next. All four styles show the cover.
        assertEquals(
            listOf(
                "playPause=widget_pause, cover=8x8",
                "title=Song, artist=Artist, playPause=widget_pause, favorite=widget_favorite_on, nextAlpha=80, cover=8x8",
                "playPause=widget_pause, favorite=widget_favorite_on, nextAlpha=80, cover=8x8",
                "playPause=widget_pause, cover=8x8",
            ),
            drawn,
        )
    }

    @Test
    fun appUpdatesRedrawPlacedWidgets() {
        val id = place()
        song()
        // updateCover replies true when the bytes decode.
        assertEquals(true, dart.call("android_music_widget", "updateCover", mapOf("imageData" to png(8))))
        assertEquals("title=Song, artist=Artist, playPause=widget_pause, favorite=widget_favorite_on, nextAlpha=80, cover=8x8", shown(id).toString())
        dart.call("android_music_widget", "clear")
        // clear resets the texts to unknown, the icon to play and favorite to off, and puts back
        // the 96x96 placeholder cover; nextAlpha stays 80.
        assertEquals("title=Unknown title, artist=Unknown artist, playPause=widget_play, favorite=widget_favorite_off, nextAlpha=80, cover=96x96", shown(id).toString())
    }

    @Test
    fun buttonActionIsConsumedOnce() {
        val view = shown(place())
        view.click(R.id.widget_favorite)
        // A click stores its action; the first consumePendingAction returns it and the second
        // returns null.
        assertEquals("com.vellara.musichub.widget.action.FAVORITE", dart.call("android_music_widget", "consumePendingAction"))
        assertEquals(null, dart.call("android_music_widget", "consumePendingAction"))
        view.click(R.id.widget_play_pause)
        // Two clicks happen before any consume, and only NEXT, the later one, comes back, so a new
        // action overwrites one not yet consumed.
        view.click(R.id.widget_next)
        assertEquals("com.vellara.musichub.widget.action.NEXT", dart.call("android_music_widget", "consumePendingAction"))
    }

    @Test
    fun blankStringsReadAsUnknown() {
        val id = place()
        // A title of only whitespace counts as blank.
        song(title = "  ")
        assertEquals("Unknown title", shown(id).title)
    }

    @Test
    fun playIconFollowsPlayingAndNextIsDimmedWithoutANextTrack() {
        val id = place()
        song(isPlaying = false, hasNext = true)
        assertEquals("widget_play", shown(id).icon(R.id.widget_play_pause))
        assertEquals(255, shown(id).nextAlpha)
        song(isPlaying = true, hasNext = false)
        assertEquals("widget_pause", shown(id).icon(R.id.widget_play_pause))
        assertEquals(80, shown(id).nextAlpha)
    }

    @Test
    fun undecodableCoverKeepsTheOldOneAndAMissingFileShowsThePlaceholder() {
        val id = place()
        dart.call("android_music_widget", "updateCover", mapOf("imageData" to png(8)))
        // By default Robolectric decodes any bytes as an image, so the failed decode below needs
        // this switched off.
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device
        // A failed decode replies false and keeps the stored 8x8 cover.
        assertEquals(false, dart.call("android_music_widget", "updateCover", mapOf("imageData" to "not an image".toByteArray())))
        assertEquals("8x8", shown(id).coverSize)
        // With the stored cover file deleted, the redraw that song() triggers falls back to the
        // placeholder.
        File(activity.filesDir, "android_music_widget/android_music_widget_cover.jpg").delete()
        song()
        assertEquals("96x96", shown(id).coverSize)
    }

    @Test
    fun backgroundAndCoverOpenTheApp() {
        val view = shown(place())
        listOf(android.R.id.background, R.id.widget_cover).forEach {
            view.click(it)
            // nextStartedActivity removes the recorded start it returns, so each click's check
            // sees only its own intent.
            assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component?.className)
        }
    }
}
