package com.vellara.musichub.android_auto

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

/**
 * Message Screen - 用于显示 Toast 或 AlertMessage
 */
class MessageScreen(
    carContext: CarContext,
    private val message: String,
    private val isToast: Boolean = true // true for toast, false for alert
) : Screen(carContext) {

    companion object {
        private const val TAG = "MessageScreen"
    }

    /**
     * The message appears both as the header title and as the single row.
     */
    override fun onGetTemplate(): Template {
        val builder = ListTemplate.Builder()

        builder.setHeader(
            Header.Builder()
                .setTitle(message)
                .build()
        )

        // 添加消息项
        builder.setSingleList(
            ItemList.Builder()
                .addItem(
                    Row.Builder()
                        .setTitle(message)
                        .build()
                )
                .build()
        )

        // 如果是 toast，2秒后自动关闭
        if (isToast) {
            // Looked up now so the delayed runnable does not reach into carContext later.
            val screenManager = carContext.getCarService(ScreenManager::class.java)
            // Runs on the main looper after 2000 ms and removes this screen wherever it is in the
            // stack, and nothing once it is gone; a failing removal is logged rather than thrown.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    screenManager.remove(this)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to auto-dismiss toast", e)
                }
            }, 2000)
        }

        return builder.build()
    }
}
