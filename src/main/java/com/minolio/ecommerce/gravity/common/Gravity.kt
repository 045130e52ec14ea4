/*
 * Shared pieces of the native screens. They are a view model exposing its state and remote site
 * properties through LiveData, a RecyclerView base tied to such a view model, a process-wide text
 * lookup, and a dp-to-pixel helper.
 */
package com.minolio.ecommerce.gravity.common

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

/** A view's state and the site properties it shows, observed by the view. */
open class GViewModel<S> {
    val liveData = MutableLiveData<S?>()
    val remoteSitePropertiesLiveData = MutableLiveData<Map<String, String>?>()

    /**
     * The setter uses LiveData.setValue, so it must be called on the main thread. Each set
     * notifies the active observers.
     */
    var state: S?
        get() = liveData.value
        set(value) { liveData.value = value }

    var remoteSiteProperties: Map<String, String>?
        get() = remoteSitePropertiesLiveData.value
        set(value) { remoteSitePropertiesLiveData.value = value }
}

abstract class GRecyclerView<S, VM : GViewModel<S>>(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    abstract val viewModel: VM
    abstract fun onLifecycleOwnerAttached(lifecycleOwner: LifecycleOwner)
}

/** The texts of the native screens: site properties from the API, else bundled strings, else the key. */
class GravitySiteProperties private constructor(private val context: Context) {
    private var remoteSiteProperties: Map<String, String> = emptyMap()

    fun setRemoteSiteProperties(properties: Map<String, String>) { remoteSiteProperties = properties }

    fun getString(key: String): String {
        // Unlike NetworkingSiteProperties, keys match ignoring case, and the first matching entry
        // in the map's iteration order wins.
        remoteSiteProperties.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.let { return it.value }
        val id = context.resources.getIdentifier(key.replace('.', '_'), "string", context.packageName)
        return if (id != 0) context.getString(id) else key
    }

    companion object {
        private var instance: GravitySiteProperties? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: GravitySiteProperties(context.applicationContext).also { instance = it }
    }
}

/**
 * Truncates toward zero. For example, 1.5dp gives 3 pixels at density 2.0, and 2 pixels at density
 * 1.5 (from 2.25).
 */
fun dpToPixel(dp: Float, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
