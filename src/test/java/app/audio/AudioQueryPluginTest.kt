/*
 * Checks the "audio_get" channel of the plugin that MainActivity registers, calling it as the Dart
 * side would against the library seedLibrary inserts. The tests pin down keyword matching,
 * one-based paging, sorting, the song count, the cover cache under cacheDir/image_cache and the
 * error replies. Replies arrive already encoded, so an error shows up as a [code, message,
 * details] list and an unknown method as the string "notImplemented".
 */
package app.audio

import android.Manifest
import com.vellara.musichub.DartSide
import com.vellara.musichub.MainActivity
import com.vellara.musichub.insertSong
import com.vellara.musichub.seedLibrary
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioQueryPluginTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // setup() runs the activity through its lifecycle, so configureFlutterEngine has
        // registered the plugins before any call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
        // Granted for every test; the error test revokes it to reach NO_PERMISSION.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        activity.seedLibrary()
    }

    private fun songs(arguments: Map<String, Any?>) =
        @Suppress("UNCHECKED_CAST") (dart.call("audio_get", "querySongs", arguments) as List<Map<String, Any?>>)

    /**
     * The withCover pair comes last in the sum, so it overrides any withCover the caller passed.
     */
    private fun titles(arguments: Map<String, Any?>) = songs(arguments + ("withCover" to false)).map { it["title"] }

    @Test
    fun querySongsFiltersPagesSortsAndCachesCovers() {
        // Worked case: " blue " is trimmed and matches Blue Morning, Calm Water and Night Blue;
        // title DESC orders them Night Blue, Calm Water, Blue Morning, and page 2 of size 1 is the
        // second, Calm Water.
        val page = songs(mapOf("keyword" to " blue ", "page" to 2, "pageSize" to 1, "sortOrder" to "title", "sortBy" to "DESC"))
        assertEquals(listOf("Calm Water"), page.map { it["title"] })
        // The cover file is named after album 1, while the path is the MediaStore content uri of
        // song 2.
        assertEquals(File(activity.cacheDir, "image_cache/1.jpg").absolutePath, page[0]["albumArtUri"])
        assertEquals("content://media/external/audio/media/2", page[0]["path"])
    }

    @Test
    fun getSongCountCountsWhatQuerySongsPagesThrough() {
        // The count applies the same keyword filter without paging: three songs match blue and two
        // match harbor.
        assertEquals(3, dart.call("audio_get", "getSongCount", mapOf("keyword" to "blue")))
        assertEquals(2, dart.call("audio_get", "getSongCount", mapOf("keyword" to "harbor")))
    }

    @Test
    fun getAlbumArtAnswersTheCachedCover() {
        val path = File(activity.cacheDir, "image_cache/1.jpg").absolutePath
        // Flutter's codec hands an id that fits in 32 bits over as an Int.
        assertEquals(mapOf("albumId" to 1L, "path" to path), dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 1)))
        assertEquals("cover of Harbor Lights", File(path).readText())
    }

    @Test
    fun getAlbumArtBytesAnswersTheCoverOrNull() {
        assertArrayEquals("cover of Harbor Lights".toByteArray(), dart.call("audio_get", "getAlbumArtBytes", mapOf("albumId" to 1)) as ByteArray)
        assertNull(dart.call("audio_get", "getAlbumArtBytes", mapOf("albumId" to 2L)))
    }

    @Test
    fun filterLeavesOutShortTracksAndFlaggedOnesButKeepsNullFlags() {
        activity.insertSong("Old Road", "Ava Lake", "City Echoes", 2, 30_000)
        // The inserted Old Road passes the filter and comes last in the default order.
        assertEquals(listOf("Blue Morning", "Calm Water", "Night Blue", "Old Road"), titles(mapOf()))
    }

    @Test
    fun keywordMatchesTitleArtistOrAlbum() {
        assertEquals(listOf("Night Blue"), titles(mapOf("keyword" to "night")))
        assertEquals(listOf("Calm Water"), titles(mapOf("keyword" to "quartet")))
        assertEquals(listOf("Blue Morning", "Calm Water"), titles(mapOf("keyword" to "harbor")))
        // A keyword of only spaces is trimmed to nothing and filters nothing out.
        assertEquals(titles(mapOf()), titles(mapOf("keyword" to "  ")))
    }

    @Test
    fun pagingAndSorting() {
        assertEquals(listOf("Blue Morning", "Calm Water"), titles(mapOf("page" to 1, "pageSize" to 2)))
        assertEquals(listOf("Night Blue"), titles(mapOf("page" to 2, "pageSize" to 2)))
        // A page past the end answers an empty list, not an error.
        assertEquals(emptyList<Any>(), titles(mapOf("page" to 3, "pageSize" to 2)))
        assertEquals(listOf("Night Blue", "Calm Water", "Blue Morning"), titles(mapOf("sortOrder" to "duration")))
        assertEquals(listOf("Blue Morning", "Calm Water", "Night Blue"), titles(mapOf("sortOrder" to "duration", "sortBy" to "DESC")))
        assertEquals(listOf("Blue Morning", "Calm Water", "Night Blue"), titles(mapOf("sortOrder" to "rating", "sortBy" to "DESC")))
    }

    @Test
    fun coverIsCachedOnceAndAnAlbumWithoutArtAnswersNull() {
        dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 1L))
        // With filesDir/albumart/1 deleted after the first call, the second still returns the same
        // cover text, so it is served from the cache.
        File(activity.filesDir, "albumart/1").delete()
        val cached = dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 1L)) as Map<*, *>
        assertEquals("cover of Harbor Lights", File(cached["path"] as String).readText())
        assertNull(dart.call("audio_get", "getAlbumArt", mapOf("albumId" to 2L)))
        // A song whose album has no art gets an empty string as albumArtUri, not null.
        assertEquals("", songs(mapOf("keyword" to "night"))[0]["albumArtUri"])
    }

    @Test
    fun errorsWithoutPermissionOrAlbumIdAndForUnknownMethods() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val noPermission = listOf("NO_PERMISSION", "Missing storage or audio permission", null)
        assertEquals(noPermission, dart.call("audio_get", "querySongs", mapOf<String, Any?>()))
        assertEquals(noPermission, dart.call("audio_get", "getSongCount", mapOf<String, Any?>()))
        // Even with the permission denied, a missing albumId is reported as INVALID.
        assertEquals(listOf("INVALID", "albumId required", null), dart.call("audio_get", "getAlbumArt", mapOf<String, Any?>()))
        assertEquals(listOf("INVALID", "albumId required", null), dart.call("audio_get", "getAlbumArtBytes", mapOf<String, Any?>()))
        assertEquals("notImplemented", dart.call("audio_get", "getArtists"))
    }
}
