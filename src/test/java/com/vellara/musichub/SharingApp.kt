package com.vellara.musichub

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/** Another app that shares files by content URI, each under a display name of its choosing. */
class SharingApp : ContentProvider() {
    companion object {
        private val shared = HashMap<String, Pair<String, File>>()

        fun share(file: File, displayName: String): Uri {
            // The provider is registered again on every share, but the map is static, so earlier
            // shares stay reachable.
            Robolectric.setupContentProvider(SharingApp::class.java, "sharing.app")
            // Ids are the map size before the insert, so the first share gets "0" and the next
            // gets "1".
            val id = "${shared.size}"
            shared[id] = displayName to file
            return Uri.parse("content://sharing.app/$id")
        }
    }

    override fun onCreate() = true

    /**
     * An unknown id throws NoSuchElementException from getValue instead of giving an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(shared.getValue(uri.lastPathSegment!!).first)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(shared.getValue(uri.lastPathSegment!!).second, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
