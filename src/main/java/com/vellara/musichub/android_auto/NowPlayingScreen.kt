/*
 * Builds the now-playing screen from AndroidAutoManager state. It makes sure the current session's
 * media token is registered, then shows a MediaPlaybackTemplate whose header holds a back action
 * and favourite, queue and play-mode buttons. Each button only forwards an event to
 * AndroidAutoManager. The labels reflect manager state as of the last build.
 */
package com.vellara.musichub.android_auto

import android.util.Log
import androidx.annotation.OptIn
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.annotations.ExperimentalCarApi
import androidx.car.app.media.model.MediaPlaybackTemplate
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.Template

/**
 * Now Playing Screen - 使用 MediaPlaybackTemplate 显示正在播放界面
 */
class NowPlayingScreen(carContext: CarContext) : Screen(carContext) {

    companion object {
        private const val TAG = "NowPlayingScreen"
    }

    @OptIn(ExperimentalCarApi::class)
    override fun onGetTemplate(): Template {
        // With no current session nothing is registered. While registration is pending, the
        // callback invalidates this screen once the token is registered. A callback run during
        // this build does not, as invalidating here would make the host build the screen again.
        val session = AndroidAutoManager.currentSession
        // ensureMediaPlaybackToken runs the callback synchronously when the token is already
        // registered, which happens while this flag is still true.
        var building = true
        session?.ensureMediaPlaybackToken {
            if (building) return@ensureMediaPlaybackToken
            try {
                invalidate()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to invalidate now playing screen", e)
            }
        }
        building = false

        val isFav = AndroidAutoManager.isFavorite
        // The label is read at build time, so a change in isFavorite shows only after this screen
        // is rebuilt.
        val favTitle = if (isFav) "♥ Loved" else "♡ Love"
        val favAction = Action.Builder()
            .setTitle(favTitle)
            .setOnClickListener {
                AndroidAutoManager.sendEvent("favorite", "click", mapOf("type" to "song"))
            }
            .build()

        val queueAction = Action.Builder()
            .setTitle("Queue")
            .setOnClickListener {
                AndroidAutoManager.sendEvent("CurrentPlaylist", "click", mapOf("type" to "list"))
            }
            .build()

        // Any playMode outside 0..3 falls back to Repeat, the same label as 0; for example, 7
        // gives Repeat.
        val playModeLabel = mapOf(
            0 to "Repeat",
            1 to "Repeat One",
            2 to "Shuffle",
            3 to "Repeat All"
        )[AndroidAutoManager.playMode] ?: "Repeat"
        val playModeAction = Action.Builder()
            .setTitle(playModeLabel)
            .setOnClickListener {
                // Sends an empty payload; the next mode is not chosen here.
                AndroidAutoManager.sendEvent("playMode", "changed", emptyMap<String, Any?>())
            }
            .build()

        val headerBuilder = Header.Builder()
            .setTitle("AmcfyMusic")
            .setStartHeaderAction(Action.BACK)
            .addEndHeaderAction(favAction)
            .addEndHeaderAction(queueAction)
            .addEndHeaderAction(playModeAction)

        // Only the header is set on the template here.
        return MediaPlaybackTemplate.Builder()
            .setHeader(headerBuilder.build())
            .build()
    }
}
