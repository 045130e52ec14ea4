/* Stand-in for Firebase Performance (not served): traces kept in memory, readable back. */
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    val traces = mutableListOf<Trace>()

    fun newTrace(name: String): Trace = Trace(name).also { traces.add(it) }

    companion object {
        private val shared by lazy { FirebasePerformance() }

        @JvmStatic fun getInstance(): FirebasePerformance = shared
    }
}
