/*
 * Drives AndroidAutoSession the way a car host would, under test. The constructor wires the audio
 * service binding and a media playback manager that records tokens; connect must run first, since
 * it creates the session and its first screen, and top and click then read and press the template
 * of whatever screen is on top.
 */
package com.vellara.musichub

import android.content.ComponentName
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import androidx.car.app.HostDispatcher
import androidx.car.app.OnDoneCallback
import androidx.car.app.media.MediaPlaybackManager
import androidx.car.app.media.model.MediaPlaybackTemplate
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.media.MediaBrowserServiceCompat
import com.ryanheise.audioservice.AudioService
import com.vellara.musichub.android_auto.AndroidAutoCarAppService
import com.vellara.musichub.android_auto.AndroidAutoSession
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The car as the car library's test host sees it: the system binds the audio service for the
 * session's media browser, and the host's media playback manager records the token it is given.
 */
class CarHost {
    /**
     * Shared by the session controller, the screen manager and the overridden services, so all of
     * them see one car context.
     */
    val context: TestCarContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
    val tokens = ArrayList<MediaSessionCompat.Token>()
    val screens get() = context.getCarService(TestScreenManager::class.java)
    lateinit var controller: SessionController
    // Held as the system holds a bound service: the framework's service binder keeps only a weak
    // reference to it, so a garbage collection could otherwise end it before the browser connects.
    private val audioService = Robolectric.setupService(AudioService::class.java)

    init {
        // Any bindService to AudioService now receives the binder the service returns for the
        // media browser interface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, AudioService::class.java),
            audioService.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)),
        )
        // Replaces the host's playback manager so registered session tokens are collected in
        // tokens.
        context.overrideCarService(
            MediaPlaybackManager::class.java,
            object : MediaPlaybackManager(context, HostDispatcher(), context.lifecycleOwner.lifecycle) {
                override fun registerMediaPlaybackToken(token: MediaSessionCompat.Token) {
                    tokens.add(token)
                }
            },
        )
    }

    /**
     * The car connects and shows the app: the service creates the session, the host creates its first
     * screen, and from then on the host builds the top screen's template each time the app invalidates.
     */
    fun connect(): AndroidAutoSession {
        val session = Robolectric.setupService(AndroidAutoCarAppService::class.java).onCreateSession() as AndroidAutoSession
        controller = SessionController(session, context, Intent()).moveToState(Lifecycle.State.RESUMED)
        // The screens follow the test context's own lifecycle, which the session controller leaves alone.
        context.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        return session
    }

    /** The top screen's template as the host would draw it now: the header's title and actions, and the rows. */
    fun top(): String {
        // Runs pending main-looper work first, so invalidations and posted timers take effect
        // before the template is built.
        ShadowLooper.idleMainLooper()
        val template = screens.top.onGetTemplate()
        // Only list and media playback templates are handled; any other template makes the cast
        // throw.
        val header = (template as? ListTemplate)?.header ?: (template as MediaPlaybackTemplate).header
        val rows = (template as? ListTemplate)?.singleList?.items?.map { (it as Row).title.toString() + it.texts } ?: emptyList()
        // The result holds the screen class name, the header title, the list of action titles,
        // then each row's title joined with its texts.
        return "${screens.top.javaClass.simpleName} ${header?.title} ${header?.endHeaderActions?.map { it.title }} $rows"
    }

    fun click(title: String) {
        val template = screens.top.onGetTemplate() as MediaPlaybackTemplate
        // Throws if the top template is not a media playback template or no header action has that
        // title; the done callback ignores the outcome.
        template.header!!.endHeaderActions.first { it.title.toString() == title }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        // Idling lets the click's posted handlers run before the caller checks what was sent.
        ShadowLooper.idleMainLooper()
    }
}
