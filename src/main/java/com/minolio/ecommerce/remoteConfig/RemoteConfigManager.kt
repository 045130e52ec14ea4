/*
 * Keeps a process-wide map of remote config strings, copied from a React Native map whose entries
 * each hold a "_value" string; entries without that string are skipped.
 */
package com.minolio.ecommerce.remoteConfig

import com.facebook.react.bridge.ReadableMap

object RemoteConfigManager {
    private val remoteConfigValues = mutableMapOf<String, String>()

    @Synchronized
    fun setRemoteConfig(values: ReadableMap) {
        values.entryIterator.forEach { (key, value) ->
            val stringValue = (value as ReadableMap).getString("_value")
            stringValue?.let { remoteConfigValues[key] = it }
        }
    }

    fun getRemoteConfigValues(): Map<String, String> {
        return remoteConfigValues
    }
}
