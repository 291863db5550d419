/*
 * Base for the widget providers: each subclass fixes one style, and every system update request
 * passes the widget ids with that style to MusicWidgetRenderer.
 */
package com.vellara.musichub.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * Draws its widgets in the given style from the stored state.
 */
open class MusicWidgetProvider(private val style: MusicWidgetLayoutStyle) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        MusicWidgetRenderer.update(context, appWidgetManager, appWidgetIds, style)
    }
}
