/*
 * Connects the Flutter engine to native features: the audio query and file open plugins, the
 * "android_auto" channel handed to AndroidAutoManager, and the "android_music_widget" channel
 * answered here. Widget calls write through MusicWidgetStore and then have MusicWidgetRenderer
 * redraw every placed widget, so each write must finish before the redraw runs.
 */
package com.vellara.musichub

import app.audio.AudioQueryPlugin
import app.fileopen.FileOpenHandler
import com.vellara.musichub.android_auto.AndroidAutoManager
import com.vellara.musichub.widget.MusicWidgetRenderer
import com.vellara.musichub.widget.MusicWidgetStore
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the Flutter engine and joins the Dart side to the plugins, Android Auto and the widgets.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AudioQueryPlugin())
        flutterEngine.plugins.add(FileOpenHandler())
        // Both channels share the engine's messenger, and their names must match the ones the Dart
        // side opens.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        AndroidAutoManager.attach(MethodChannel(messenger, "android_auto"))
        MethodChannel(messenger, "android_music_widget").setMethodCallHandler(::onWidgetCall)
    }

    // Every change to the stored state redraws all placed widgets.
    private fun onWidgetCall(call: MethodCall, result: MethodChannel.Result) {
        val context = applicationContext
        // Absent arguments fall back to empty strings and false, so a partial updateSongData still
        // overwrites every field; consumePendingAction and unknown methods return early without
        // redrawing.
        when (call.method) {
            "updateSongData" -> MusicWidgetStore.writeSongData(
                context,
                call.argument<String>("songTitle") ?: "",
                call.argument<String>("artistName") ?: "",
                call.argument<Boolean>("isPlaying") ?: false,
                call.argument<Boolean>("isFavorite") ?: false,
                call.argument<Boolean>("hasNext") ?: false,
            )
            "updateCover" -> {
                // Missing image data is passed on as an empty array, and writeCover's answer goes
                // back to Dart only after the redraw.
                val written = MusicWidgetStore.writeCover(context, call.argument<ByteArray>("imageData") ?: ByteArray(0))
                MusicWidgetRenderer.updateAll(context)
                return result.success(written)
            }
            "clear" -> MusicWidgetStore.clear(context)
            "consumePendingAction" -> return result.success(MusicWidgetStore.consumePendingAction(context))
            else -> return result.notImplemented()
        }
        MusicWidgetRenderer.updateAll(context)
        result.success(null)
    }
}
