/*
 * Subclasses MusicWidgetProvider, passing only the CoverPlay layout style and adding no behavior.
 */
package com.vellara.musichub.widget

class CoverPlayMusicWidgetProvider : MusicWidgetProvider(MusicWidgetLayoutStyle.CoverPlay)
