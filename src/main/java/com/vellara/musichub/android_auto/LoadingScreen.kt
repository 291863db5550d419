/*
 * Fixed placeholder screen: a list template with the app name as header and one row showing the
 * app name and a connected label.
 */
package com.vellara.musichub.android_auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

/**
 * Loading Screen - 极简的 loading screen，显示应用名称和连接状态
 */
class LoadingScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Reads no state, so invalidating this screen rebuilds the same template.
     */
    override fun onGetTemplate(): Template {
        val listBuilder = ListTemplate.Builder()

        // The header and the row title repeat the same literal; changing the name means editing
        // both.
        listBuilder.setHeader(
            Header.Builder()
                .setTitle("AmcfyMusic")
                .build()
        )

        // 添加一个简单的项显示文本
        listBuilder.setSingleList(
            ItemList.Builder()
                .addItem(
                    Row.Builder()
                        .setTitle("AmcfyMusic")
                        .addText("已连接")
                        .build()
                )
                .build()
        )

        return listBuilder.build()
    }
}
