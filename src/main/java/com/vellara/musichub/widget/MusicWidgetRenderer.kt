/*
 * Builds RemoteViews for four home-screen widget layouts from the state saved by MusicWidgetStore
 * and pushes them through AppWidgetManager. updateAll walks the listed provider classes, asks for
 * each one's widget ids, maps the class to a layout style and calls update, which builds fresh
 * views for every id. buildRemoteViews reads the stored state, inflates the style's layout and
 * wires the cover, play/pause and, for NowPlaying and BottomControls, favorite and next buttons.
 * Button taps broadcast actions to MusicWidgetActionReceiver, while taps on the background or
 * cover open the app's launch activity.
 */
package com.vellara.musichub.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import res.CoverPlaceholderRes
import res.IconRes
import res.LayoutRes
import res.ViewIds
import java.io.File

object MusicWidgetRenderer {
    /**
     * updateAll only refreshes widgets whose provider class appears in this list, so a new
     * provider class has to be added here and matched in styleForProvider.
     */
    private val providerClasses: List<Class<out MusicWidgetProvider>> = listOf(
        CoverPlayMusicWidgetProvider::class.java,
        NowPlayingMusicWidgetProvider::class.java,
        BottomControlsMusicWidgetProvider::class.java,
        CenterPlayMusicWidgetProvider::class.java,
    )

    fun update(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        style: MusicWidgetLayoutStyle,
    ) {
        // Views are rebuilt for every id, so the store is read and the cover decoded once per
        // widget; all ids in one call share the same style.
        appWidgetIds.forEach { widgetId ->
            appWidgetManager.updateAppWidget(widgetId, buildRemoteViews(context, style))
        }
    }

    fun updateAll(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        providerClasses.forEach { providerClass ->
            val componentName = ComponentName(context, providerClass)
            val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // Skipping providers with no placed widgets avoids reading the store and decoding the
            // cover for nothing.
            if (widgetIds.isNotEmpty()) {
                update(
                    context,
                    appWidgetManager,
                    widgetIds,
                    styleForProvider(providerClass),
                )
            }
        }
    }

    private fun buildRemoteViews(
        context: Context,
        style: MusicWidgetLayoutStyle,
    ): RemoteViews {
        val state = MusicWidgetStore.read(context)
        // The setters inside apply only record operations on the new RemoteViews; the widget host
        // replays them on the inflated layout.
        return RemoteViews(context.packageName, layoutFor(style)).apply {
            // This click only has an effect if the layout contains a view with the id
            // android.R.id.background.
            setOnClickPendingIntent(
                android.R.id.background,
                openAppPendingIntent(context),
            )
            applyCover(context, this, state, style)
            applyPlayButton(context, this, state)
            // CoverPlay and CenterPlay show only the cover and play/pause; NowPlaying adds title
            // and artist text, and both NowPlaying and BottomControls add the favorite and next
            // buttons.
            when (style) {
                MusicWidgetLayoutStyle.CoverPlay -> Unit
                MusicWidgetLayoutStyle.NowPlaying -> {
                    setTextViewText(
                        ViewIds.title,
                        state.songTitle,
                    )
                    setTextViewText(
                        ViewIds.artist,
                        state.artistName,
                    )
                    applyFavoriteButton(context, this, state)
                    applyNextButton(context, this, state)
                }

                MusicWidgetLayoutStyle.BottomControls -> {
                    applyFavoriteButton(context, this, state)
                    applyNextButton(context, this, state)
                }

                MusicWidgetLayoutStyle.CenterPlay -> Unit
            }
        }
    }

    private fun layoutFor(style: MusicWidgetLayoutStyle): Int =
        when (style) {
            MusicWidgetLayoutStyle.CoverPlay -> LayoutRes.coverPlay
            MusicWidgetLayoutStyle.NowPlaying -> LayoutRes.nowPlaying
            MusicWidgetLayoutStyle.BottomControls -> LayoutRes.bottomControls
            MusicWidgetLayoutStyle.CenterPlay -> LayoutRes.centerPlay
        }

    /**
     * The else branch is reached only by a class not matched above, which then renders with the
     * NowPlaying layout.
     */
    private fun styleForProvider(
        providerClass: Class<out AppWidgetProvider>,
    ): MusicWidgetLayoutStyle =
        when (providerClass) {
            CoverPlayMusicWidgetProvider::class.java -> MusicWidgetLayoutStyle.CoverPlay
            NowPlayingMusicWidgetProvider::class.java -> MusicWidgetLayoutStyle.NowPlaying
            BottomControlsMusicWidgetProvider::class.java -> MusicWidgetLayoutStyle.BottomControls
            CenterPlayMusicWidgetProvider::class.java -> MusicWidgetLayoutStyle.CenterPlay
            else -> MusicWidgetLayoutStyle.NowPlaying
        }

    private fun applyCover(
        context: Context,
        views: RemoteViews,
        state: MusicWidgetState,
        style: MusicWidgetLayoutStyle,
    ) {
        // Fallback order is the stored cover file, then the bundled placeholder decoded to a
        // bitmap; if both give null, the placeholder resource is set directly and gets no rounded
        // corners.
        val bitmap =
            readCoverBitmap(state.coverPath)
                ?: BitmapFactory.decodeResource(
                    context.resources,
                    CoverPlaceholderRes.cover,
                )
        if (bitmap != null) {
            // NowPlaying uses a 12dp corner radius and the other three styles 18dp; dpToPx
            // converts it before withRoundedCorners is applied.
            val radiusDp =
                when (style) {
                    MusicWidgetLayoutStyle.CoverPlay -> 18f
                    MusicWidgetLayoutStyle.NowPlaying -> 12f
                    MusicWidgetLayoutStyle.BottomControls -> 18f
                    MusicWidgetLayoutStyle.CenterPlay -> 18f
                }
            views.setImageViewBitmap(
                ViewIds.cover,
                withRoundedCorners(bitmap, dpToPx(context, radiusDp)),
            )
        } else {
            views.setImageViewResource(
                ViewIds.cover,
                CoverPlaceholderRes.cover,
            )
        }
        // Tapping the cover opens the app, the same target as the background click.
        views.setOnClickPendingIntent(
            ViewIds.cover,
            openAppPendingIntent(context),
        )
    }

    private fun applyPlayButton(
        context: Context,
        views: RemoteViews,
        state: MusicWidgetState,
    ) {
        views.setImageViewResource(
            ViewIds.playPause,
            if (state.isPlaying) IconRes.pause else IconRes.play,
        )
        // Each button has its own action and request code (1 play, 2 favorite, 3 next), so the
        // three broadcasts stay separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes an
        // existing one instead of creating another.
        views.setOnClickPendingIntent(
            ViewIds.playPause,
            actionPendingIntent(
                context,
                "com.vellara.musichub.widget.action.TOGGLE_PLAY",
                1,
            ),
        )
    }

    private fun applyFavoriteButton(
        context: Context,
        views: RemoteViews,
        state: MusicWidgetState,
    ) {
        views.setImageViewResource(
            ViewIds.favorite,
            if (state.isFavorite) IconRes.favoriteOn else IconRes.favoriteOff,
        )
        views.setOnClickPendingIntent(
            ViewIds.favorite,
            actionPendingIntent(
                context,
                "com.vellara.musichub.widget.action.FAVORITE",
                2,
            ),
        )
    }

    private fun applyNextButton(
        context: Context,
        views: RemoteViews,
        state: MusicWidgetState,
    ) {
        // The alpha set below is 255 for fully opaque and 80 for roughly 31 percent opacity (80 /
        // 255).
        views.setImageViewResource(
            ViewIds.next,
            IconRes.next,
        )
        // Dim the button when there is no next track.
        views.setInt(
            ViewIds.next,
            "setImageAlpha",
            if (state.hasNext) 255 else 80,
        )
        // The click is wired even when hasNext is false; only the button's alpha changes.
        views.setOnClickPendingIntent(
            ViewIds.next,
            actionPendingIntent(
                context,
                "com.vellara.musichub.widget.action.NEXT",
                3,
            ),
        )
    }

    /**
     * The intent names MusicWidgetActionReceiver explicitly, and FLAG_IMMUTABLE stops the host
     * from altering it; Android 12 and later require a PendingIntent to declare its mutability.
     */
    private fun actionPendingIntent(
        context: Context,
        action: String,
        requestCode: Int,
    ): PendingIntent {
        val intent =
            Intent(context, MusicWidgetActionReceiver::class.java)
                .setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Request code 10 keeps this activity PendingIntent apart from the broadcast ones; NEW_TASK
     * allows starting from a non-activity context, and SINGLE_TOP avoids stacking a second copy
     * when the activity is already on top.
     */
    private fun openAppPendingIntent(context: Context): PendingIntent {
        val launchIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent()
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )
        return PendingIntent.getActivity(
            context,
            10,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returns null for a blank path, a missing file or bytes BitmapFactory cannot decode, which
     * makes applyCover use the placeholder; a decoded image is passed through scaledDown with 640.
     */
    private fun readCoverBitmap(path: String): Bitmap? {
        if (path.isBlank()) {
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        return scaledDown(bitmap, 640)
    }
}
