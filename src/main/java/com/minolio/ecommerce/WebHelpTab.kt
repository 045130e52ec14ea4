/*
 * Describes the bottom navigation's help tab: its icon and title, its URL from Config, a navigator
 * made lazily on first use, and its fragment key.
 */
package com.minolio.ecommerce

import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.container.ContainerFragment

class WebHelpTab : Tab {
    override var id = 0
    override val menu = Tab.Menu(R.drawable.ic_help, R.string.help_tab_title)
    override val navigator: TabNavigator by lazy { WebHelpTabNavigator(this) }
    override val tabUrl: String get() = Config.Url.help
    override val fragmentKey: String = ContainerFragment::class.java.simpleName + javaClass.simpleName
}
