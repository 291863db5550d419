/*
 * Subclasses MusicWidgetProvider, passing only the CenterPlay layout style and adding no behavior.
 */
package com.vellara.musichub.widget

class CenterPlayMusicWidgetProvider : MusicWidgetProvider(MusicWidgetLayoutStyle.CenterPlay)
