package com.minolio.ecommerce.ui.help

import com.minolio.ecommerce.ui.common.webView.WebViewFragment

/** The Help tab's page. */
class WebHelpFragment : WebViewFragment()
