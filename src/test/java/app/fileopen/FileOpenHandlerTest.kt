/*
 * Exercises FileOpenHandler through MainActivity: a file opened with ACTION_VIEW is copied into a
 * folder and reported on the "file_open_handler" channel, or, for the launch intent, answered
 * later by getInitialFile. The reply map holds the uri, the given name, the copied path and cached
 * as the string "true" or "false". The tests cover folder creation and fallback, reuse of
 * identical copies, cut-off copies, configuration changes and ignored intents.
 */
package app.fileopen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.vellara.musichub.DartSide
import com.vellara.musichub.MainActivity
import com.vellara.musichub.SharingApp
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class FileOpenHandlerTest {
    /**
     * Shares a temp file holding the text under the given display name and returns its content
     * uri.
     */
    private fun sent(name: String, text: String) =
        SharingApp.share(File.createTempFile("sent", null).apply { writeText(text) }, name)

    private fun launch(intent: Intent? = null): Pair<ActivityController<MainActivity>, DartSide> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller to DartSide(controller.get()).apply { listen("file_open_handler") }
    }

    /** Sets the listener's folder, opens [uri] as a new intent and answers what the Dart side heard. */
    private fun open(uri: Uri?, targetDir: String, action: String = Intent.ACTION_VIEW): List<Any?> {
        val (controller, dart) = launch()
        // The listener is set before newIntent, since its targetDir decides where the copy goes.
        dart.call("file_open_handler", "setFileOpenListener", mapOf("targetDir" to targetDir))
        controller.newIntent(Intent(action, uri))
        return dart.heard.map { it.arguments }
    }

    @Test
    fun fileOpenedAsNewIntentIsCopiedIntoTheListenersFolderAndReported() {
        // Created and then deleted, so the folder does not exist and the handler has to make it.
        val inbox = File.createTempFile("inbox", null).apply { delete() }
        val uri = sent("Song.mp3", "song bytes")
        val path = File(inbox, "Song.mp3").path
        assertEquals(listOf(mapOf("uri" to uri.toString(), "name" to "Song.mp3", "path" to path, "cached" to "false")), open(uri, inbox.path))
        assertEquals("song bytes", File(path).readText())
    }

    @Test
    fun launchFileIsReportedByGetInitialFileAfterTheFact() {
        val uri = sent("Launch.mp3", "launch bytes")
        val (controller, dart) = launch(Intent(Intent.ACTION_VIEW, uri))
        // The launch intent was handled before Dart asked; with a null targetDir the copy lands in
        // cacheDir.
        val initial = dart.call("file_open_handler", "getInitialFile", mapOf("targetDir" to null)) as Map<*, *>
        assertEquals(File(controller.get().cacheDir, "Launch.mp3").path, initial["path"])
        assertEquals("launch bytes", File(initial["path"] as String).readText())
    }

    @Test
    fun existingNameIsReusedAsCachedOnlyWhenItHoldsTheSameBytes() {
        val inbox = File.createTempFile("inbox", null).apply { delete(); mkdirs() }
        File(inbox, "Song.mp3").writeText("new bytes")
        assertEquals("true", (open(sent("Song.mp3", "new bytes"), inbox.path).single() as Map<*, *>)["cached"])
        // A shorter file under the same name is not reused: it is reported as a fresh copy and
        // overwritten.
        File(inbox, "Song.mp3").writeText("new by")
        assertEquals("false", (open(sent("Song.mp3", "new bytes"), inbox.path).single() as Map<*, *>)["cached"])
        assertEquals("new bytes", File(inbox, "Song.mp3").readText())
    }

    @Test
    fun copyThatFailsPartwayLeavesNoFile() {
        val inbox = File.createTempFile("inbox", null).apply { delete() }
        val uri = sent("Song.mp3", "song bytes")
        // The stream yields four bytes and then fails, so the copy is cut off partway.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, object : InputStream() {
            var left = 4
            override fun read() = if (left-- > 0) 's'.code else throw IOException("connection lost")
        })
        // A failed copy is still reported, with an empty path.
        assertEquals("", (open(uri, inbox.path).single() as Map<*, *>)["path"])
        assertFalse(File(inbox, "Song.mp3").exists())
    }

    @Test
    fun filesOpenedAfterAConfigurationChangeAreStillReported() {
        val (controller, dart) = launch()
        val handler = controller.get().flutterEngine!!.plugins.all.filterIsInstance<FileOpenHandler>().single()
        val listeners = ArrayList<PluginRegistry.NewIntentListener>()
        // After reattaching, the intent reaches the handler only through the listener it
        // registered on the new binding.
        handler.onDetachedFromActivityForConfigChanges()
        handler.onReattachedToActivityForConfigChanges(object : ActivityPluginBinding {
            override val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()
            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) { listeners.add(listener) }
        })
        listeners.forEach { it.onNewIntent(Intent(Intent.ACTION_VIEW, sent("Later.mp3", "later bytes"))) }
        assertEquals("Later.mp3", (dart.heard.single().arguments as Map<*, *>)["name"])
    }

    @Test
    fun folderThatCannotBeMadeFallsBackToCacheDirAndNamesStayInside() {
        // A regular file cannot hold a subfolder, so the target folder cannot be created.
        val blocker = File.createTempFile("blocker", null)
        val reply = open(sent("../../Escape.mp3", "bytes"), File(blocker, "inbox").path).single() as Map<*, *>
        // The name is reported as given, but only its last segment names the file, which lands
        // inside cacheDir.
        assertEquals("../../Escape.mp3", reply["name"])
        // cacheDir belongs to the application, so a freshly built activity yields the same path.
        assertEquals(File(Robolectric.buildActivity(MainActivity::class.java).get().cacheDir, "Escape.mp3").path, reply["path"])
    }

    @Test
    fun intentsWithoutDataOrOfAnotherActionAreIgnored() {
        // An intent without data and an ACTION_SEND intent both lead to no call on the channel.
        assertEquals(emptyList<Any?>(), open(null, ""))
        assertEquals(emptyList<Any?>(), open(sent("Song.mp3", "bytes"), "", Intent.ACTION_SEND))
    }

    @Test
    fun mediaDocumentIsReportedAsItsMediaStoreUri() {
        val document = Uri.parse("content://com.android.providers.media.documents/document/audio%3A42")
        val reply = open(document, "").single() as Map<*, *>
        // The document id audio:42 is mapped to the MediaStore audio uri with id 42.
        assertEquals("content://media/external/audio/media/42", reply["uri"])
    }
}
