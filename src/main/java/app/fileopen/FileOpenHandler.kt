/*
 * Copies a file that another app opens with this one through a VIEW intent into a local directory,
 * and reports it to Dart over the file_open_handler method channel. Intents arrive from the
 * activity on attach, on reattach and as new intents. handleIntent first takes read permission
 * where it can; uriToMap then finds a display name, picks targetDir or the cache dir, and copies
 * or reuses the file. The resulting map is stored as initialFile, which getInitialFile returns,
 * and is also pushed to Dart as onFileOpen. targetDir is shared state set only by the two Dart
 * calls, so an intent handled before either call is copied into the cache dir.
 */
package app.fileopen

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileOpenHandler : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    /**
     * Directory given by Dart for copies; null or empty means the activity's cache dir.
     */
    private var targetDir: String? = null
    /**
     * Map for the last file handled; it stays null until a VIEW intent succeeds, and each later
     * file replaces it.
     */
    private var initialFile: Map<String, String>? = null
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "file_open_handler")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInitialFile" -> {
                // Both calls only record targetDir for files handled from now on; a file already
                // in initialFile is not copied again.
                targetDir = call.argument("targetDir")
                result.success(initialFile)
            }
            "setFileOpenListener" -> {
                targetDir = call.argument("targetDir")
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // While the activity field is null, uriToMap returns null, so intents cannot be turned
        // into files.
        activity = binding.activity
        binding.addOnNewIntentListener(this::handleNewIntent)
        // The launch intent is handled at once, before any Dart call can have set targetDir.
        handleIntent(activity?.intent)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The new binding does not keep the old one's listeners.
        binding.addOnNewIntentListener(this::handleNewIntent)
        handleIntent(activity?.intent)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    private fun handleNewIntent(intent: Intent): Boolean {
        handleIntent(intent)
        // Returning false reports the intent as not consumed by this listener.
        return false
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        try {
            val action = intent.action
            // Intents without a data URI are ignored.
            val data = intent.data ?: return
            if (Intent.ACTION_VIEW == action) {
                try {
                    // A persistable grant is only asked for when the sender granted read access;
                    // if the provider refuses, the error is logged and the copy is still tried
                    // with the temporary grant.
                    if ((intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                        activity?.contentResolver?.takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        Log.d("FileOpenHandler", "takePersistableUriPermission granted for $data")
                    }
                } catch (e: Exception) {
                    Log.w("FileOpenHandler", "takePersistableUriPermission failed: ${e.message}")
                }

                val map = uriToMap(data, targetDir)
                if (map != null) {
                    initialFile = map
                    // channel is set in onAttachedToEngine, which must have run before any intent
                    // is handled here.
                    channel.invokeMethod("onFileOpen", map)
                } else {
                    Log.w("FileOpenHandler", "uriToMap returned null for $data")
                }
            }
        } catch (e: Exception) {
            // Any other failure is only logged; nothing is stored or sent to Dart.
            Log.e("FileOpenHandler", "handleIntent error", e)
        }
    }

    private fun uriToMap(uri: Uri, targetDir: String?): Map<String, String>? {
        val act = activity ?: return null
        val resolver = act.contentResolver

        var displayName: String? = null
        var cursor: Cursor? = null
        try {
            // A null projection asks for all columns, but only DISPLAY_NAME is read; if that
            // column is absent, getColumnIndex gives -1 and the name stays null.
            cursor = resolver.query(uri, null, null, null, null)
            if (cursor != null) {
                try {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (cursor.moveToFirst() && idx != -1) {
                        displayName = cursor.getString(idx)
                    }
                } finally {
                    cursor.close()
                }
            }
        } catch (e: Exception) {
            Log.w("FileOpenHandler", "query metadata failed: ${e.message}")
        }

        if (displayName == null) displayName = uri.lastPathSegment ?: "unknown"

        var dirToUse: File? = null
        targetDir?.let {
            // An empty targetDir is treated like null.
            if (it.isNotEmpty()) dirToUse = File(it)
        }

        if (dirToUse != null) {
            try {
                if (!dirToUse!!.exists()) {
                    val created = dirToUse!!.mkdirs()
                    Log.d("FileOpenHandler", "create dir $dirToUse : $created")
                }
                // A failed mkdirs leaves the dir absent, so canWrite is false and the cache dir is
                // used instead.
                if (!dirToUse!!.canWrite()) {
                    Log.w("FileOpenHandler", "targetDir not writable: $dirToUse. Falling back to cacheDir.")
                    dirToUse = null
                }
            } catch (e: Exception) {
                Log.w("FileOpenHandler", "check/create targetDir failed: ${e.message}")
                dirToUse = null
            }
        }

        val safeDir = dirToUse ?: act.cacheDir

        // Only the last path element of the name is used, so the file stays inside safeDir.
        val outFile = File(safeDir, File(displayName).name)

        var resultPath: String? = null
        var cached = false

        // A file with the same name is reused without copying only when it holds the same bytes;
        // otherwise it is copied over.
        if (outFile.exists() && runCatching { resolver.openInputStream(uri)?.use { sameContent(it, outFile) } }.getOrNull() == true) {
            // The compare reads the whole source once; if it throws or finds a difference, the
            // else branch opens the URI a second time and overwrites the file.
            cached = true
            resultPath = outFile.absolutePath
            Log.d("FileOpenHandler", "file exists, return cached path: $resultPath")
        } else {
            try {
                val ins = resolver.openInputStream(uri)
                if (ins != null) {
                    try {
                        ins.use { copyStream(it, outFile) }
                    } catch (e: Exception) {
                        // A partial copy is removed, so it is never taken for the whole file.
                        outFile.delete()
                        throw e
                    }
                    // resultPath is set only after a full copy, so it stays null when the stream
                    // is null or the copy fails.
                    resultPath = outFile.absolutePath
                    Log.d("FileOpenHandler", "copied to $resultPath")
                } else {
                    Log.w("FileOpenHandler", "openInputStream returned null for $uri")
                }
            } catch (e: SecurityException) {
                // A permission failure leaves path empty in the returned map instead of failing
                // the call.
                Log.e("FileOpenHandler", "No permission to read URI: ${e.message}")
            } catch (e: Exception) {
                Log.e("FileOpenHandler", "copy failed: ${e.message}")
            }
        }

        // A map is returned even when copying failed, with path "" and cached "false"; every value
        // is a string, so cached is "true" or "false".
        return mapOf(
            "uri" to toMediaStoreUri(uri).toString(),
            "name" to displayName,
            "path" to (resultPath ?: ""),
            "cached" to cached.toString()
        )
    }

    private fun copyStream(ins: InputStream, outFile: File) {
        // FileOutputStream truncates any existing file before writing.
        FileOutputStream(outFile).use { out ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            var len: Int
            // read returns -1 at the end and may fill only part of buf, so only len bytes are
            // written each round.
            while (ins.read(buf).also { len = it } != -1) {
                out.write(buf, 0, len)
            }
            out.flush()
        }
    }

    // True when the stream ends where the file does, with the same bytes.
    private fun sameContent(ins: InputStream, file: File): Boolean {
        // DataInputStream is used for readFully on the file side.
        DataInputStream(file.inputStream()).use { fileIns ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            val fileBuf = ByteArray(DEFAULT_BUFFER_SIZE)
            var len: Int
            while (ins.read(buf).also { len = it } != -1) {
                try {
                    // readFully fills exactly len bytes, so file chunks line up with the stream's
                    // short reads; a file shorter than the stream throws EOFException here.
                    fileIns.readFully(fileBuf, 0, len)
                } catch (e: EOFException) {
                    return false
                }
                if ((0 until len).any { buf[it] != fileBuf[it] }) return false
            }
            // A file longer than the stream fails here, e.g. a 10-byte stream against a 12-byte
            // file leaves a byte to read, giving false.
            return fileIns.read() == -1
        }
    }

    // Maps an audio document from the media documents provider to its MediaStore content URI.
    private fun toMediaStoreUri(uri: Uri): Uri {
        var result = uri
        if (uri.authority == "com.android.providers.media.documents") {
            try {
                val docId = DocumentsContract.getDocumentId(uri)
                if (docId.startsWith("audio:")) {
                    // A document id such as "audio:42" gives id "42" and the URI
                    // EXTERNAL_CONTENT_URI/42; a non-numeric id throws in toLong, and the original
                    // URI is returned.
                    val id = docId.split(":")[1]
                    result = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toLong())
                }
            } catch (ex: Exception) {
            }
        }
        return result
    }
}
