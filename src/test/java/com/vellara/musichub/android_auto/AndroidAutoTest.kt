/*
 * Robolectric tests of the Android Auto integration, with a CarHost as the car and a DartSide as
 * the Flutter code on the "android_auto" channel. Each test builds a fresh MainActivity and
 * listens on the channel. It then connects the car before sending Dart calls, because the screens
 * and the session appear only after connect. car.top() gives the top screen as one string, and the
 * assertions compare it whole. AndroidAutoManager.currentSession is shared state, checked after
 * connect and after destroy.
 */
package com.vellara.musichub.android_auto

import androidx.lifecycle.Lifecycle
import com.vellara.musichub.CarHost
import com.vellara.musichub.DartSide
import com.vellara.musichub.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {
    private lateinit var dart: DartSide
    /**
     * The CarHost is created at its first use, which comes after setUp has built the activity.
     */
    private val car by lazy { CarHost() }

    @Before
    fun setUp() {
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        dart.listen("android_auto")
    }

    private fun nowPlaying(isFavorite: Boolean, playMode: Int): String {
        // The state is sent before showNowPlaying, so the screen read afterwards reflects it.
        dart.call("android_auto", "updateNowPlaying", mapOf("isFavorite" to isFavorite, "playMode" to playMode))
        dart.call("android_auto", "showNowPlaying")
        return car.top()
    }

    @Test
    fun carConnectsShowsLoadingAndRegistersTheToken() {
        val session = car.connect()
        assertEquals("LoadingScreen AmcfyMusic [] [AmcfyMusic[已连接]]", car.top())
        assertSame(session, AndroidAutoManager.currentSession)
        assertEquals(1, car.tokens.size)
    }

    @Test
    fun toastPopsItselfAfterTwoSecondsAndAnAlertStays() {
        car.connect()
        dart.call("android_auto", "showToast", mapOf("message" to "Saved"))
        assertEquals("MessageScreen Saved [] [Saved[]]", car.top())
        // At 1999 ms, just short of the toast's two seconds, the message screen is still on top;
        // one more millisecond pops it.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS)
        assertEquals("MessageScreen", car.screens.top.javaClass.simpleName)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals("LoadingScreen", car.screens.top.javaClass.simpleName)
        dart.call("android_auto", "showAlertMessage", mapOf("message" to "No network"))
        assertEquals("MessageScreen No network [] [No network[]]", car.top())
        // An alert has no timer, so five seconds later it is still on top.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals("MessageScreen", car.screens.top.javaClass.simpleName)
        dart.call("android_auto", "showToast", mapOf("message" to "Added"))
        dart.call("android_auto", "showNowPlaying")
        // The stack went Loading, alert, toast, NowPlaying; after two seconds one message screen
        // is gone but NowPlaying stays on top, so the toast's timer does not simply pop the top
        // screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(listOf("NowPlayingScreen", "MessageScreen", "LoadingScreen"), car.screens.screenStack.map { it.javaClass.simpleName })
    }

    @Test
    fun nowPlayingIsShownThenRefreshedInsteadOfStacked() {
        car.connect()
        assertEquals("NowPlayingScreen AmcfyMusic [♥ Loved, Queue, Repeat One] []", nowPlaying(true, 1))
        val pushed = car.screens.screensPushed.size
        // playMode 1 showed "Repeat One"; playMode 9 shows plain "Repeat".
        assertEquals("NowPlayingScreen AmcfyMusic [♡ Love, Queue, Repeat] []", nowPlaying(false, 9))
        // An unchanged push count means the second showNowPlaying refreshed the top screen instead
        // of pushing another.
        assertEquals(pushed, car.screens.screensPushed.size)
    }

    @Test
    fun buttonsSendEventsToTheApp() {
        car.connect()
        nowPlaying(false, 2)
        // Buttons are clicked by title; with playMode 2 the mode button reads "Shuffle".
        listOf("♡ Love", "Queue", "Shuffle").forEach(car::click)
        assertEquals(
            listOf(
                mapOf("name" to "favorite", "action" to "click", "data" to mapOf("type" to "song")),
                mapOf("name" to "CurrentPlaylist", "action" to "click", "data" to mapOf("type" to "list")),
                mapOf("name" to "playMode", "action" to "changed", "data" to emptyMap<String, Any?>()),
            ),
            dart.heard.map { it.arguments },
        )
        // All three events arrive through one method, onEvent, and are told apart by the name in
        // their arguments.
        assertEquals(setOf("onEvent"), dart.heard.map { it.method }.toSet())
    }

    @Test
    fun pendingTokenCallbackRunsOnceAfterRegistration() {
        val session = car.connect()
        var runs = 0
        // Both callbacks are queued before the token is registered, and runs ends at 1, not 11, so
        // a later request replaces a pending one.
        session.ensureMediaPlaybackToken { runs += 10 }
        session.ensureMediaPlaybackToken { runs++ }
        assertEquals(0, runs)
        ShadowLooper.idleMainLooper()
        assertEquals(1, runs)
        // Once the token is registered, the callback runs at once, without idling, and no second
        // token is added.
        session.ensureMediaPlaybackToken { runs++ }
        assertEquals(2, runs)
        assertEquals(1, car.tokens.size)
    }

    @Test
    fun destroyingTheSessionClearsIt() {
        car.connect()
        // Destroying the session's lifecycle clears AndroidAutoManager.currentSession.
        car.controller.moveToState(Lifecycle.State.DESTROYED)
        assertNull(AndroidAutoManager.currentSession)
        // With no session, showToast still replies success with null, not an error or
        // notImplemented.
        assertEquals(null, dart.call("android_auto", "showToast", mapOf("message" to "Saved")))
    }
}
