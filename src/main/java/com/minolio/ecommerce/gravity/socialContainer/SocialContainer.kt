/*
 * Shows buttons in a grid from the view model's state and connects them to a lifecycle owner. When
 * attached, two observers of the same live data choose the column count and rebuild the adapter
 * from the state's type list. A third observer stores remote site properties in the shared
 * instance and redraws the adapter. setAdapterClickable only takes effect once state with a type
 * list has arrived.
 */
package com.minolio.ecommerce.gravity.socialContainer

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager

import com.minolio.ecommerce.gravity.common.GRecyclerView
import com.minolio.ecommerce.gravity.common.GravitySiteProperties

class SocialContainer(context: Context, attrs: AttributeSet?) :
    GRecyclerView<SocialContainerViewState, SocialContainerViewModel>(context, attrs) {

    override val viewModel = SocialContainerViewModel()
    private val gravitySiteProperties = GravitySiteProperties.getInstance(context)
    private var adapter: SocialContainerAdapter? = null

    /**
     * Observers are attached here only when the context is itself a LifecycleOwner; otherwise
     * onLifecycleOwnerAttached must be called from outside before any state is shown.
     */
    init {
        if (context is LifecycleOwner)
            onLifecycleOwnerAttached(context)
    }

    private fun observeFormModel(lifecycleOwner: LifecycleOwner) {
        viewModel.liveData.observe(lifecycleOwner) {
            // A null type list gives a null size, which is not in 0..1, so it gets two columns.
            it?.apply {
                // A single button takes the full width; otherwise lay them out in two columns
                this@SocialContainer.layoutManager = when (viewModel.state?.typeList?.size) {
                    in 0..1 -> GridLayoutManager(context, 1)
                    else -> GridLayoutManager(context, 2)
                }
            }
        }
    }

    override fun onLifecycleOwnerAttached(lifecycleOwner: LifecycleOwner) {
        observeFormModel(lifecycleOwner)
        observeStateLiveData(lifecycleOwner)
        observeSiteProperties(lifecycleOwner)
    }

    private fun observeStateLiveData(lifecycleOwner: LifecycleOwner) {
        viewModel.liveData.observe(lifecycleOwner) { state ->
            state?.let { nonNullState ->
                nonNullState.typeList?.let { typeList ->
                    adapter = SocialContainerAdapter(context, typeList, nonNullState.listener)
                    // Each emission with a non-null type list replaces the adapter, so a clickable
                    // flag set on the previous instance does not carry over.
                    setAdapter(adapter)
                }
            }
        }
    }

    private fun observeSiteProperties(lifecycleOwner: LifecycleOwner) {
        viewModel.remoteSitePropertiesLiveData.observe(lifecycleOwner) {
            // A null emission returns early and leaves both the properties and the adapter
            // unchanged; otherwise every row is rebound.
            gravitySiteProperties.setRemoteSiteProperties(it ?: return@observe)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Does nothing until the first adapter has been created.
     */
    fun setAdapterClickable(clickable: Boolean) {
        adapter?.apply {
            setClickable(clickable)
        }
    }
}
