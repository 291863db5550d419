/*
 * Names the four widget layouts; each provider passes one to the renderer.
 */
package com.vellara.musichub.widget

enum class MusicWidgetLayoutStyle {
    CoverPlay,
    NowPlaying,
    BottomControls,
    CenterPlay,
}
