package com.minolio.ecommerce

import com.minolio.ecommerce.ui.common.webView.WebViewFragment

/** The Explore tab's page. */
class ExploreTabFragment : WebViewFragment()
