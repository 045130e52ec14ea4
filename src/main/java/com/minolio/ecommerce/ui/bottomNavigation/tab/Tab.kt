/*
 * Describes a bottom tab: its menu entry, its navigator for loading, reloading, unloading and back
 * presses, its URL and the tag of its fragment.
 */
package com.minolio.ecommerce.ui.bottomNavigation.tab

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

interface Tab {
    var id: Int
    val menu: Menu
    val navigator: TabNavigator
    val tabUrl: String
    val fragmentKey: String

    data class Menu(@DrawableRes val icon: Int, @StringRes val title: Int)
}

interface TabNavigator {
    fun load(activity: AppCompatActivity)
    fun reload(activity: AppCompatActivity)
    fun unload(activity: AppCompatActivity)
    fun onBackPressed(activity: AppCompatActivity): Boolean
}
