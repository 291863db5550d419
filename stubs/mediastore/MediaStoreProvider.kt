// Stand-in for the system MediaStore (Robolectric has none): a provider for the authority "media",
// backed by SQLite, with the audio columns AudioQueryPlugin reads and filters on. Songs come in
// through insert on content://media/external/audio/media, covers through insert on
// content://media/external/audio/albumart with "album_id" and "data" (the image bytes).
package mediastore

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val artDir get() = File(context!!.filesDir, "albumart")

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, " +
                "duration INTEGER, album_id INTEGER, _size INTEGER, mime_type TEXT, date_added INTEGER, year INTEGER, " +
                "track INTEGER, is_music INTEGER, is_alarm INTEGER, is_notification INTEGER, is_ringtone INTEGER, " +
                "is_podcast INTEGER, is_audiobook INTEGER, is_recording INTEGER, bitrate INTEGER)",
        )
        return true
    }

    private fun isAudio(uri: Uri) = uri.pathSegments == listOf("external", "audio", "media")

    // Applies QUERY_ARG_LIMIT and QUERY_ARG_OFFSET as the platform's provider does.
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        // Only the audio media URI answers here; other MediaStore URIs, such as albums or artists,
        // give null, while the system provider serves them.
        if (!isAudio(uri)) return null
        val args = queryArgs ?: Bundle.EMPTY
        return db.query(
            "audio",
            projection,
            args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            null,
            null,
            args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
            "${args.getInt(ContentResolver.QUERY_ARG_LIMIT, -1)} OFFSET ${args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0)}",
        )
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values ?: return null
        if (isAudio(uri)) return ContentUris.withAppendedId(uri, db.insert("audio", null, values))
        if (uri.pathSegments != listOf("external", "audio", "albumart")) return null
        val albumId = values.getAsLong("album_id")
        artDir.mkdirs()
        File(artDir, albumId.toString()).writeBytes(values.getAsByteArray("data"))
        return ContentUris.withAppendedId(uri, albumId)
    }

    // An album without a cover fails to open, as on a device.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(artDir, uri.lastPathSegment ?: "")
        if (uri.pathSegments.dropLast(1) != listOf("external", "audio", "albumart") || !file.isFile) {
            throw FileNotFoundException("No album art for $uri")
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * getType gives null for every URI, while MediaStore returns MIME types for its media URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * update and delete change nothing and return 0 here, unlike MediaStore, which edits or
     * removes matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
