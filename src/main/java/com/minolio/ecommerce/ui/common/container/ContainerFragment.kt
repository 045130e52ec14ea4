/*
 * Hosts one child fragment in a FrameLayout with a generated id. The child is created once, from
 * the "fragmentClass" name and the "fragArgs" bundle in the arguments. loadFragment sends a URL to
 * the child when it is a WebViewFragment.
 */
package com.minolio.ecommerce.ui.common.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.minolio.ecommerce.ui.common.webView.WebViewFragment

/**
 * Holds a tab's fragment: the class named by "fragmentClass", created with "fragArgs".
 */
class ContainerFragment : Fragment() {
    private val childId = View.generateViewId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = childId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The empty check keeps a child already held, such as after the container is reattached,
        // from being added twice.
        if (childFragmentManager.fragments.isEmpty()) {
            val args = requireArguments()
            val fragment = childFragmentManager.fragmentFactory
                .instantiate(requireContext().classLoader, args.getString("fragmentClass")!!)
            fragment.arguments = args.getBundle("fragArgs")
            // commitNow adds the child at once, so loadFragment can find it as soon as the view
            // exists.
            childFragmentManager.beginTransaction().add(childId, fragment).commitNow()
        }
    }

    fun loadFragment(url: String) {
        childFragmentManager.fragments.filterIsInstance<WebViewFragment>().firstOrNull()?.loadUrl(url)
    }
}
