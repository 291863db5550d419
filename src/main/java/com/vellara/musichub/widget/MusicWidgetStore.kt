/*
 * Keeps the widget's shared state in a private SharedPreferences file, plus one JPEG cover under
 * the app's files directory. writeSongData and writeCover store fields, read turns them into a
 * MusicWidgetState with fallbacks for missing text, and clear resets the fields and deletes the
 * cover. A separate slot holds one pending action and its time: savePendingAction overwrites it,
 * and consumePendingAction returns it and removes it. Writes use apply, so they show up in memory
 * at once and reach disk asynchronously.
 */
package com.vellara.musichub.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import res.StringRes
import java.io.File
import java.io.FileOutputStream

object MusicWidgetStore {
    private const val PREFS_NAME = "android_music_widget"
    private const val KEY_SONG_TITLE = "song_title"
    private const val KEY_ARTIST_NAME = "artist_name"
    private const val KEY_IS_PLAYING = "is_playing"
    private const val KEY_IS_FAVORITE = "is_favorite"
    private const val KEY_HAS_NEXT = "has_next"
    private const val KEY_COVER_PATH = "cover_path"
    private const val KEY_PENDING_ACTION = "pending_action"
    private const val KEY_PENDING_ACTION_TIME = "pending_action_time"
    /**
     * Because the name is fixed, each writeCover replaces the previous cover instead of adding a
     * new file.
     */
    private const val COVER_FILE_NAME = "android_music_widget_cover.jpg"

    fun read(context: Context): MusicWidgetState {
        val preferences =
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
        // A null or blank title or artist falls back to a localized unknown string; the booleans
        // default to false, and a missing cover path becomes an empty string, which
        // readCoverBitmap treats as no cover.
        return MusicWidgetState(
            songTitle =
                preferences.getString(KEY_SONG_TITLE, null)
                    ?.takeIf { it.isNotBlank() }
                    ?: context.getString(StringRes.unknownTitle),
            artistName =
                preferences.getString(KEY_ARTIST_NAME, null)
                    ?.takeIf { it.isNotBlank() }
                    ?: context.getString(StringRes.unknownArtist),
            isPlaying = preferences.getBoolean(KEY_IS_PLAYING, false),
            isFavorite = preferences.getBoolean(KEY_IS_FAVORITE, false),
            hasNext = preferences.getBoolean(KEY_HAS_NEXT, false),
            coverPath = preferences.getString(KEY_COVER_PATH, "") ?: "",
        )
    }

    fun clear(context: Context) {
        val preferences =
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
        // The path is read before the key is removed below, since reversing the order would lose
        // track of the file; runCatching swallows any exception from delete, so the preferences
        // are still reset.
        val coverPath = preferences.getString(KEY_COVER_PATH, "") ?: ""
        if (coverPath.isNotEmpty()) {
            runCatching { File(coverPath).delete() }
        }
        // Booleans are written as false rather than removed, and read returns false either way;
        // the pending-action keys are left untouched.
        preferences.edit()
            .remove(KEY_SONG_TITLE)
            .remove(KEY_ARTIST_NAME)
            .putBoolean(KEY_IS_PLAYING, false)
            .putBoolean(KEY_IS_FAVORITE, false)
            .putBoolean(KEY_HAS_NEXT, false)
            .remove(KEY_COVER_PATH)
            .apply()
    }

    /**
     * The cover path is not touched here, so the previous cover stays until writeCover or clear
     * runs.
     */
    fun writeSongData(
        context: Context,
        songTitle: String,
        artistName: String,
        isPlaying: Boolean,
        isFavorite: Boolean,
        hasNext: Boolean,
    ) {
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )
            .edit()
            .putString(KEY_SONG_TITLE, songTitle)
            .putString(KEY_ARTIST_NAME, artistName)
            .putBoolean(KEY_IS_PLAYING, isPlaying)
            .putBoolean(KEY_IS_FAVORITE, isFavorite)
            .putBoolean(KEY_HAS_NEXT, hasNext)
            .apply()
    }

    fun writeCover(
        context: Context,
        imageData: ByteArray,
    ): Boolean {
        // Undecodable bytes return false before anything is written, which leaves the old cover
        // and its path in place.
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            ?: return false
        val resizedBitmap = scaledDown(bitmap, 640)
        // The original is recycled only when scaledDown returned a different bitmap, so the
        // instance still needed for compress is never recycled early.
        if (resizedBitmap != bitmap) {
            bitmap.recycle()
        }
        return try {
            val directory = File(context.filesDir, PREFS_NAME)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val file = File(directory, COVER_FILE_NAME)
            // JPEG quality is 82 out of 100, and use closes the stream even if compress throws.
            FileOutputStream(file).use { output ->
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
            }
            if (!resizedBitmap.isRecycled) {
                resizedBitmap.recycle()
            }
            // The path is saved only after the file has been written; any Throwable before this
            // point reaches the catch, which recycles the bitmap and returns false without
            // touching preferences.
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
                .edit()
                .putString(KEY_COVER_PATH, file.absolutePath)
                .apply()
            true
        } catch (error: Throwable) {
            if (!resizedBitmap.isRecycled) {
                resizedBitmap.recycle()
            }
            false
        }
    }

    /**
     * Returns null when no action is waiting; otherwise the action and its time are both removed,
     * so later calls return null until savePendingAction runs again.
     */
    fun consumePendingAction(context: Context): String? {
        val preferences =
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
        val action = preferences.getString(KEY_PENDING_ACTION, null)
        if (action != null) {
            preferences.edit()
                .remove(KEY_PENDING_ACTION)
                .remove(KEY_PENDING_ACTION_TIME)
                .apply()
        }
        return action
    }

    /**
     * Only one action is held, so a second save before consumption replaces both the first action
     * and its timestamp.
     */
    fun savePendingAction(
        context: Context,
        action: String,
    ) {
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )
            .edit()
            .putString(KEY_PENDING_ACTION, action)
            .putLong(KEY_PENDING_ACTION_TIME, System.currentTimeMillis())
            .apply()
    }
}
