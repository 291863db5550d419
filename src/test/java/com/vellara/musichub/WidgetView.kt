/*
 * Reads a placed widget's view tree back as text and clicks its views. Each getter finds its view
 * by id when it is read, so it reflects the tree as it stands at that moment. toString joins only
 * the parts that exist, but always includes playPause and cover, even when they are null.
 */
package com.vellara.musichub

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What a placed widget shows, read as a person at the home screen would. */
class WidgetView(private val root: View) {
    private fun <T : View> view(id: Int): T? = root.findViewById(id)

    val title get() = view<TextView>(R.id.widget_title)?.text?.toString()
    val artist get() = view<TextView>(R.id.widget_artist)?.text?.toString()

    /** The drawable resource an icon shows, by name. */
    fun icon(id: Int) = view<ImageView>(id)?.drawable?.let { root.resources.getResourceEntryName(shadowOf(it).createdFromResId) }

    /**
     * Ranges from 0 to 255; the tests expect 80 for a dimmed next button and 255 when a next track
     * exists.
     */
    val nextAlpha get() = view<ImageView>(R.id.widget_next)?.imageAlpha
    /** The cover bitmap's size: the placeholder is 96x96. */
    val coverSize get() = (view<ImageView>(R.id.widget_cover)?.drawable as? BitmapDrawable)?.bitmap?.let { "${it.width}x${it.height}" }

    fun click(id: Int) {
        view<View>(id)!!.performClick()
        // Idles the main looper so the work the click posted runs before the test checks its
        // effects.
        ShadowLooper.idleMainLooper()
    }

    override fun toString() = listOfNotNull(
        title?.let { "title=$it" },
        artist?.let { "artist=$it" },
        "playPause=" + icon(R.id.widget_play_pause),
        icon(R.id.widget_favorite)?.let { "favorite=$it" },
        nextAlpha?.let { "nextAlpha=$it" },
        "cover=$coverSize",
    ).joinToString(", ")
}
