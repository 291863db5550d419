/*
 * Gathers the generated R ids the widget code uses into small objects by kind, so a renamed
 * resource is changed in one place. Each value is read from R once, when its object is first used.
 */
package res

import com.vellara.musichub.R

/**
 * The resource ids the widget code names, each pointing at a resource under src/main/res.
 */
object CoverPlaceholderRes {
    val cover = R.drawable.widget_cover_placeholder
}

object IconRes {
    val play = R.drawable.widget_play
    val pause = R.drawable.widget_pause
    val favoriteOn = R.drawable.widget_favorite_on
    val favoriteOff = R.drawable.widget_favorite_off
    val next = R.drawable.widget_next
}

object LayoutRes {
    val coverPlay = R.layout.widget_cover_play
    val nowPlaying = R.layout.widget_now_playing
    val bottomControls = R.layout.widget_bottom_controls
    val centerPlay = R.layout.widget_center_play
}

object ViewIds {
    val title = R.id.widget_title
    val artist = R.id.widget_artist
    val cover = R.id.widget_cover
    val playPause = R.id.widget_play_pause
    val favorite = R.id.widget_favorite
    val next = R.id.widget_next
}

object StringRes {
    val unknownTitle = R.string.widget_unknown_title
    val unknownArtist = R.string.widget_unknown_artist
}
