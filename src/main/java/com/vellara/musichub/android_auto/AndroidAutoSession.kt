/*
 * Runs one car session: it hands itself to AndroidAutoManager when built, starts on a
 * LoadingScreen and registers the AudioService media session token with the host's media playback
 * service. The token comes from a MediaBrowserCompat connection that ensureMediaPlaybackToken
 * starts only when none exists. Registration then runs the one pending callback and invalidates
 * the top screen. On destroy the browser and flag are reset. The other public methods push or
 * refresh message and now-playing screens.
 */
package com.vellara.musichub.android_auto

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.annotation.OptIn
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.car.app.annotations.ExperimentalCarApi
import androidx.car.app.media.MediaPlaybackManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ryanheise.audioservice.AudioService

/**
 * Android Auto Session
 *
 * Session 负责管理 Screen 的生命周期
 */
class AndroidAutoSession : Session() {

    companion object {
        private const val TAG = "AndroidAutoSession"
    }

    /**
     * Keeps onCreateScreen from adding a second observer if the host asks for a screen again.
     */
    private var lifecycleObserverAdded = false
    private var mediaBrowser: MediaBrowserCompat? = null
    /**
     * True only between a successful registration and a suspend, failed connection or destroy;
     * while true, ensureMediaPlaybackToken runs callbacks at once.
     */
    private var mediaPlaybackTokenRegistered = false
    /**
     * Holds at most one waiting callback; a newer non-null callback replaces it, and it is cleared
     * before being run.
     */
    private var pendingMediaPlaybackTokenCallback: (() -> Unit)? = null

    init {
        AndroidAutoManager.onSessionCreated(this)
        Log.d(TAG, "AndroidAutoSession created")
    }

    override fun onCreateScreen(intent: Intent): Screen {
        Log.d(TAG, "onCreateScreen")

        addLifecycleObserver()

        // 返回初始 Screen（LoadingScreen）
        Log.d(TAG, "Creating initial screen...")
        // 在创建初始 screen 之前先尝试建立 MediaBrowser 并注册 media playback token
        try {
            // A failure here is logged, not thrown, so the loading screen is still returned.
            ensureMediaPlaybackToken()
            Log.d(TAG, "ensureMediaPlaybackToken completed")
        } catch (e: Exception) {
            Log.e(TAG, "ensureMediaPlaybackToken failed", e)
        }

        return LoadingScreen(carContext)
    }

    private fun addLifecycleObserver() {
        if (lifecycleObserverAdded) return

        lifecycleObserverAdded = true
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                try {
                    mediaBrowser?.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to disconnect MediaBrowser", e)
                }
                mediaBrowser = null
                mediaPlaybackTokenRegistered = false
                AndroidAutoManager.onSessionDestroyed()
            }
        })
    }

    @OptIn(ExperimentalCarApi::class)
    private fun registerMediaPlaybackToken(token: MediaSessionCompat.Token) {
        try {
            val mediaPlaybackManager = carContext.getCarService(CarContext.MEDIA_PLAYBACK_SERVICE) as MediaPlaybackManager
            mediaPlaybackManager.registerMediaPlaybackToken(token)
            mediaPlaybackTokenRegistered = true
            Log.d(TAG, "Media playback token registered")
            val callback = pendingMediaPlaybackTokenCallback
            // Cleared before invoking so the callback runs once; a callback that calls
            // ensureMediaPlaybackToken again finds the flag set and runs directly instead of being
            // stored.
            pendingMediaPlaybackTokenCallback = null
            callback?.invoke()
            try {
                carContext.getCarService(ScreenManager::class.java).getTop().invalidate()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to invalidate top screen after token registration", e)
            }
        } catch (e: Exception) {
            // If registration throws, the flag stays false and any pending callback stays stored
            // for a later attempt.
            Log.e(TAG, "Failed to register media playback token", e)
        }
    }

    fun ensureMediaPlaybackToken(onRegistered: (() -> Unit)? = null) {
        if (mediaPlaybackTokenRegistered) {
            onRegistered?.invoke()
            return
        }

        if (onRegistered != null) {
            pendingMediaPlaybackTokenCallback = onRegistered
        }

        // Example: onCreateScreen starts the connection with no callback. NowPlayingScreen then
        // calls with one, which is stored, and since the browser is still connecting the method
        // returns at the null check below. onConnected later registers the token and runs the
        // callback.
        mediaBrowser?.takeIf { it.isConnected }?.let { browser ->
            registerMediaPlaybackToken(browser.sessionToken)
            return
        }

        // A browser that exists but is not connected (still connecting or suspended) is left
        // alone; registration waits for its onConnected.
        if (mediaBrowser != null) return

        val componentName = ComponentName(carContext, AudioService::class.java)
        mediaBrowser = MediaBrowserCompat(carContext, componentName, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                val token = mediaBrowser?.sessionToken ?: run {
                    Log.w(TAG, "MediaBrowser connected without a session token")
                    return
                }
                registerMediaPlaybackToken(token)
            }

            override fun onConnectionFailed() {
                mediaPlaybackTokenRegistered = false
                // Dropping the browser lets the next call build a fresh one.
                mediaBrowser = null
                Log.w(TAG, "MediaBrowser connection failed")
            }

            override fun onConnectionSuspended() {
                // The browser is kept, so later calls return without creating another.
                mediaPlaybackTokenRegistered = false
                Log.w(TAG, "MediaBrowser connection suspended")
            }
        }, null)
        mediaBrowser?.connect()
    }

    override fun onCarConfigurationChanged(newConfiguration: Configuration) {
        Log.d(TAG, "Car configuration changed")
    }

    /**
     * 显示警告信息
     */
    fun showAlertMessage(message: String) {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        // The false flag keeps the alert on the stack; showToast passes true, which MessageScreen
        // removes after two seconds.
        screenManager.push(MessageScreen(carContext, message, false))
    }

    /**
     * 显示 Toast 信息
     */
    fun showToast(message: String) {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        screenManager.push(MessageScreen(carContext, message, true))
    }

    /**
     * 显示和刷新正在播放界面
     */
    fun showNowPlayingScreen() {
        val screenManager = carContext.getCarService(ScreenManager::class.java)
        val currentTop = screenManager.getTop()
        // Refreshes a now-playing screen already on top instead of pushing a duplicate.
        if (currentTop is NowPlayingScreen) {
            currentTop.invalidate()
            return
        }
        screenManager.push(NowPlayingScreen(carContext))
    }

    /**
     * 更新正在播放状态
     * 这里不推送新的 screen，只通知当前正在播放 screen 需要刷新
     */
    fun updateNowPlaying(state: Map<String, Any?>) {
        // Only refreshes when NowPlayingScreen is on top; otherwise nothing changes, and errors
        // from the screen manager are logged.
        try {
            val screenManager = carContext.getCarService(ScreenManager::class.java)
            val currentTop = screenManager.getTop()
            if (currentTop is NowPlayingScreen) {
                currentTop.invalidate()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to refresh media playback template", e)
        }
    }
}
