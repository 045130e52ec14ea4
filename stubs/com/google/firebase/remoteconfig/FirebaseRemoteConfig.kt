/*
 * Stand-in for Firebase Remote Config (not served): fetchAndActivate reads the values from the
 * properties file named by the system property "remote.config" (or remote_config.properties on
 * the class path) and makes them the active ones.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private var active = Properties()

    fun fetchAndActivate(): Task<Boolean> {
        val fetched = Properties()
        val path = System.getProperty("remote.config")
        (if (path != null) File(path).takeIf { it.exists() }?.inputStream()
        else javaClass.classLoader?.getResourceAsStream("remote_config.properties"))?.use { fetched.load(it) }
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    fun getBoolean(key: String): Boolean = active.getProperty(key)?.trim().equals("true", ignoreCase = true)

    fun getString(key: String): String = active.getProperty(key) ?: ""

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic fun getInstance(): FirebaseRemoteConfig = shared
    }
}
