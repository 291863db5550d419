/*
 * Holds one snapshot of the widget's song text, playback flags and cover file path.
 */
package com.vellara.musichub.widget

data class MusicWidgetState(
    val songTitle: String,
    val artistName: String,
    val isPlaying: Boolean,
    val isFavorite: Boolean,
    val hasNext: Boolean,
    val coverPath: String,
)
