/*
 * Answers Flutter method-channel calls on the "audio_get" channel by querying the device's
 * MediaStore audio table and returning song metadata as maps, a match count, or album cover data.
 * onAttachedToEngine must run first, because it stores the application context and registers this
 * object as the handler, and every query reads that context. querySongs and getSongCount both
 * build their filter with buildSelection, so they match the same rows. querySongs pages through
 * query arguments on Android 10 and later, or by moving the cursor on older versions. Each row
 * becomes a map in cursorToSong, which can add a cover file path cached by getAlbumArtPath.
 */
package app.audio

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * MediaStore 音频查询插件，仅服务于 audio_get 渠道所定义的接口。
 */
class AudioQueryPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * MIN_DURATION_MS is used by buildSelection to drop any track shorter than 30 seconds.
     */
    companion object {
        private const val CHANNEL = "audio_get"
        private const val MIN_DURATION_MS = 30_000L
    }

    /**
     * Set in onAttachedToEngine, so reading it before the plugin is attached throws.
     */
    lateinit var channel: MethodChannel

    /**
     * Null before attach and after detach. querySongs and getSongCount answer NO_CONTEXT in that
     * case, while the cover helpers dereference it with !!.
     */
    @JvmField
    var context: Context? = null

    /**
     * Keeps the application context, so the plugin does not hold an activity.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    /**
     * Clearing the handler stops calls from reaching the plugin after its context has been
     * dropped.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    /**
     * Permission is checked only for the two song queries, and the cover calls go straight to the
     * resolver.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "querySongs" -> {
                if (!hasAudioPermission()) {
                    result.error("NO_PERMISSION", "Missing storage or audio permission", null)
                    return
                }
                // Missing arguments default to page 1, 50 rows per page and covers included.
                querySongs(
                    keyword = call.argument<String>("keyword"),
                    page = call.argument<Int>("page") ?: 1,
                    pageSize = call.argument<Int>("pageSize") ?: 50,
                    withCover = call.argument<Boolean>("withCover") ?: true,
                    sortOrder = call.argument<String>("sortOrder"),
                    sortBy = call.argument<String>("sortBy"),
                    result = result,
                )
            }

            "getSongCount" -> {
                if (!hasAudioPermission()) {
                    result.error("NO_PERMISSION", "Missing storage or audio permission", null)
                    return
                }
                getSongCount(call.argument<String>("keyword"), result)
            }

            "getAlbumArt" -> {
                // Read as Number so the call works whether Dart sends the id as Int or Long, then
                // widened to Long.
                val albumId = call.argument<Number>("albumId")?.toLong()
                if (albumId == null) {
                    result.error("INVALID", "albumId required", null)
                    return
                }
                getAlbumArt(albumId, result)
            }

            "getAlbumArtBytes" -> {
                val albumId = call.argument<Number>("albumId")?.toLong()
                if (albumId == null) {
                    result.error("INVALID", "albumId required", null)
                    return
                }
                getAlbumArtBytes(albumId, result)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Returns false when there is no context. API 33 and later check READ_MEDIA_AUDIO, and older
     * versions check READ_EXTERNAL_STORAGE.
     */
    fun hasAudioPermission(): Boolean {
        val ctx = context ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.READ_MEDIA_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun querySongs(
        keyword: String?,
        page: Int,
        pageSize: Int,
        withCover: Boolean,
        sortOrder: String?,
        sortBy: String?,
        result: Result,
    ) {
        val resolver = context?.contentResolver
        if (resolver == null) {
            result.error("NO_CONTEXT", "Context is null", null)
            return
        }

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
        )

        val (selection, selectionArgs) = buildSelection(keyword)
        // Falls back to title ascending when sortClause returns null, which happens for a null or
        // empty sortOrder.
        val orderBy = sortClause(sortOrder, sortBy) ?: "${MediaStore.Audio.Media.TITLE} ASC"
        val apiLevel = Build.VERSION.SDK_INT

        // Android 10 及以上由查询参数分页，低版本手动移动游标分页
        val cursor: Cursor? = if (apiLevel >= Build.VERSION_CODES.Q) {
            // Pages are 1-based, so for example page 3 with pageSize 50 gives offset 100 and the
            // rows at positions 100 to 149.
            val offset = (page - 1) * pageSize
            val queryArgs = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                if (selectionArgs != null) {
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                }
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, orderBy)
                putInt(ContentResolver.QUERY_ARG_LIMIT, pageSize)
                putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            }
            resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                queryArgs,
                null,
            )
        } else {
            resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                orderBy,
            )
        }

        // A null cursor is reported as an empty page, not as an error.
        if (cursor == null) {
            result.success(emptyList<Map<String, Any?>>())
            return
        }

        val data = ArrayList<Map<String, Any?>>()
        cursor.use { c ->
            if (apiLevel >= Build.VERSION_CODES.Q) {
                while (c.moveToNext()) {
                    data.add(cursorToSong(c, withCover))
                }
            } else {
                // Here the query returns every match, so the page is cut out by hand. For example,
                // 70 rows with page 2 and pageSize 50 starts at row 50 and stops after 20 rows,
                // when moveToNext fails. If the offset is past the end, moveToPosition fails and
                // the list stays empty.
                val offset = (page - 1) * pageSize
                if (c.moveToPosition(offset)) {
                    var count = 0
                    // A do-while is used because moveToPosition has already placed the cursor on
                    // the first row of the page.
                    do {
                        data.add(cursorToSong(c, withCover))
                        count++
                    } while (count < pageSize && c.moveToNext())
                }
            }
        }
        result.success(data)
    }

    /**
     * Callers destructure this into the WHERE text and its bind arguments. The arguments stay null
     * when there is no keyword.
     */
    data class SongSelection(
        val selection: String,
        val selectionArgs: Array<String>?,
    )

    /**
     * Joins every clause with AND. Only music rows of at least MIN_DURATION_MS pass, and rows
     * flagged as alarm, notification, ringtone or podcast are excluded. sdkInt can be passed in to
     * build the clause for another API level.
     */
    fun buildSelection(keyword: String?, sdkInt: Int = Build.VERSION.SDK_INT): SongSelection {
        val selections = mutableListOf(
            "${MediaStore.Audio.Media.IS_MUSIC}=1",
            "${MediaStore.Audio.Media.DURATION}>=$MIN_DURATION_MS",
            nullOrZeroClause(MediaStore.Audio.Media.IS_ALARM),
            nullOrZeroClause(MediaStore.Audio.Media.IS_NOTIFICATION),
            nullOrZeroClause(MediaStore.Audio.Media.IS_RINGTONE),
            nullOrZeroClause(MediaStore.Audio.Media.IS_PODCAST),
        )
        /**
         * The audiobook flag column exists from API 29 and the recording flag from API 31, so each
         * is only referenced where it exists.
         */
        if (sdkInt >= Build.VERSION_CODES.Q) {
            selections.add(nullOrZeroClause(MediaStore.Audio.Media.IS_AUDIOBOOK))
        }
        if (sdkInt >= Build.VERSION_CODES.S) {
            selections.add(nullOrZeroClause(MediaStore.Audio.Media.IS_RECORDING))
        }

        var args: Array<String>? = null
        /**
         * A keyword that is blank after trimming adds no clause. For example, " rock " becomes
         * "%rock%" and is bound three times, once each for title, artist and album.
         */
        val normalizedKeyword = keyword?.trim()
        if (!normalizedKeyword.isNullOrEmpty()) {
            selections.add(
                "(" +
                    "${MediaStore.Audio.Media.TITLE} LIKE ? OR " +
                    "${MediaStore.Audio.Media.ARTIST} LIKE ? OR " +
                    "${MediaStore.Audio.Media.ALBUM} LIKE ?" +
                    ")",
            )
            val pattern = "%$normalizedKeyword%"
            args = arrayOf(pattern, pattern, pattern)
        }
        return SongSelection(selections.joinToString(" AND "), args)
    }

    /**
     * Also treats NULL as false, so rows whose flag was never set are still included.
     */
    fun nullOrZeroClause(column: String): String = "($column IS NULL OR $column=0)"

    /**
     * Null or empty sortOrder gives null, so the caller uses its default. An unknown key gives
     * title ascending. Only an exact "DESC" reverses the order, so ("duration", "DESC") yields
     * "duration DESC" and ("random", null) yields "RANDOM() ASC".
     */
    fun sortClause(sortOrder: String?, sortBy: String?): String? {
        if (sortOrder.isNullOrEmpty()) return null
        val column = when (sortOrder) {
            "artistNames" -> MediaStore.Audio.Media.ARTIST
            "albumName" -> MediaStore.Audio.Media.ALBUM
            "createdAt" -> MediaStore.Audio.Media.DATE_ADDED
            "duration" -> MediaStore.Audio.Media.DURATION
            "size" -> MediaStore.Audio.Media.SIZE
            "year" -> MediaStore.Audio.Media.YEAR
            "trackNumber" -> MediaStore.Audio.Media.TRACK
            "title" -> MediaStore.Audio.Media.TITLE
            "random" -> "RANDOM()"
            else -> null
        } ?: return "${MediaStore.Audio.Media.TITLE} ASC"

        val direction = if (sortBy == "DESC") "DESC" else "ASC"
        return "$column $direction"
    }

    /**
     * Required columns are read with getColumnIndexOrThrow, so a cursor without them throws. The
     * caller has to project every one of them.
     */
    fun cursorToSong(cursor: Cursor, withCover: Boolean): Map<String, Any?> {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
        val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
        val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
        val album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
        val duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
        val albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
        val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
        val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE))

        // Bit rate and sample rate are read only when the cursor has the column and it is not
        // null. Otherwise, or on any read error, they fall back to 0.
        val bitrate = try {
            val index = cursor.getColumnIndex(MediaStore.Audio.Media.BITRATE)
            if (index >= 0 && !cursor.isNull(index)) cursor.getInt(index) else 0
        } catch (e: Exception) {
            0
        }
        val sampleRate = try {
            val index = cursor.getColumnIndex("samplerate")
            if (index >= 0 && !cursor.isNull(index)) cursor.getInt(index) else 0
        } catch (e: Exception) {
            0
        }

        // The returned "path" is a content URI built from the row id, not a file-system path.
        val contentUri = ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            id,
        ).toString()
        // An empty string means either that covers were not requested or that no cover could be
        // cached.
        val albumArtPath = if (withCover) getAlbumArtPath(albumId) else ""
        // A MediaStore content URI such as ".../audio/media/42" has no dot, so the suffix normally
        // comes from the MIME type.
        val suffix = fileExtension(contentUri, mimeType)

        return mapOf(
            "audioId" to id,
            "title" to title,
            "artist" to artist,
            "album" to album,
            "duration" to duration,
            "path" to contentUri,
            "albumId" to albumId,
            "albumArtUri" to albumArtPath,
            "size" to size,
            "suffix" to suffix,
            "bitRate" to bitrate,
            "sampleRate" to sampleRate,
        )
    }

    /**
     * Takes the lowercased text after the last dot, so "Song.FLAC" yields "flac". Without a dot,
     * the MIME table is used, and any unlisted type, including null, yields "mp3".
     */
    fun fileExtension(path: String?, mime: String?): String {
        if (!path.isNullOrEmpty()) {
            val index = path.lastIndexOf('.')
            if (index != -1) {
                return path.substring(index + 1).lowercase(Locale.ROOT)
            }
        }
        return when (mime) {
            "audio/mp4" -> "m4a"
            "audio/ogg" -> "ogg"
            "audio/flac" -> "flac"
            "audio/x-wav" -> "wav"
            else -> "mp3"
        }
    }

    /**
     * Uses the same selection as querySongs but no paging, so the count is the total number of
     * matches for the keyword.
     */
    fun getSongCount(keyword: String?, result: Result) {
        val resolver = context?.contentResolver
        if (resolver == null) {
            result.error("NO_CONTEXT", "Context is null", null)
            return
        }

        val (selection, selectionArgs) = buildSelection(keyword)
        val cursor = resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media._ID),
            selection,
            selectionArgs,
            null,
        )
        if (cursor == null) {
            result.success(0)
            return
        }
        // use closes the cursor once its row count has been sent.
        cursor.use {
            result.success(it.count)
        }
    }

    /**
     * Sends a map with the id and cached file path, or null when there is no cover or any step
     * throws.
     */
    fun getAlbumArt(albumId: Long, result: Result) {
        try {
            val path = getAlbumArtPath(albumId)
            if (path.isNotEmpty()) {
                result.success(mapOf("albumId" to albumId, "path" to path))
            } else {
                result.success(null)
            }
        } catch (e: Exception) {
            result.success(null)
        }
    }

    /**
     * Reads the whole cover into memory without caching it. A missing stream, an empty image or
     * any exception, including a null context, yields null.
     */
    fun getAlbumArtBytes(albumId: Long, result: Result) {
        var stream: InputStream? = null
        try {
            val resolver = context!!.contentResolver
            val albumArtUri = ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                albumId,
            )
            stream = resolver.openInputStream(albumArtUri)
            val bytes = stream?.use { it.readBytes() }
            if (bytes != null && bytes.isNotEmpty()) {
                result.success(bytes)
            } else {
                result.success(null)
            }
        } catch (e: Exception) {
            result.success(null)
        }
    }

    // 专辑封面缓存在 cacheDir/image_cache 下，已缓存则直接返回路径
    fun getAlbumArtPath(albumId: Long): String {
        // The cache file is named only by album id, so every song of an album shares one cached
        // cover.
        val resolver = context!!.contentResolver
        val path = File(context!!.cacheDir, "image_cache")
        if (!path.exists()) {
            path.mkdirs()
        }
        val outPath = File(path, "$albumId.jpg")
        // A zero-length file counts as a miss and is written again, and a copy that fails is
        // deleted, so an interrupted copy is not served as a cached cover.
        if (outPath.exists() && outPath.length() > 0) {
            return outPath.absolutePath
        }

        val albumArtUri = ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            albumId,
        )

        try {
            // If the provider returns no stream, nothing is written and the length check below
            // returns an empty string.
            resolver.openInputStream(albumArtUri)?.use { input ->
                FileOutputStream(outPath).use { output ->
                    input.copyTo(output)
                }
            }

            // The file is checked again after the copy, so an empty result is reported as having
            // no cover.
            return if (outPath.exists() && outPath.length() > 0) {
                outPath.absolutePath
            } else {
                ""
            }
        } catch (streamError: Exception) {
            // Removes a partly written file so the next call copies the cover again.
            outPath.delete()
            return ""
        }
    }
}
