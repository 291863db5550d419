/*
 * Receives broadcasts from widget buttons and stores each action string through MusicWidgetStore;
 * a broadcast with no action is dropped.
 */
package com.vellara.musichub.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Keeps a widget button's action until the app consumes it.
 */
class MusicWidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        MusicWidgetStore.savePendingAction(context, action)
    }
}
