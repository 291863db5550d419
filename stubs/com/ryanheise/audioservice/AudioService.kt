// Stand-in for the audio_service plugin's service (not served by any registry here): a media
// browser service that publishes its media session's token, so a MediaBrowserCompat can connect.
package com.ryanheise.audioservice

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat

class AudioService : MediaBrowserServiceCompat() {
    private lateinit var mediaSession: MediaSessionCompat

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "AudioService")
        sessionToken = mediaSession.sessionToken
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("root", null)

    /**
     * Always sends an empty list, where the plugin's service asks its listener for the children.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(ArrayList())
    }

    override fun onDestroy() {
        mediaSession.release()
        super.onDestroy()
    }
}
