/* Stand-in for a Firebase Performance trace: attributes, metrics and its start and stop times. */
package com.google.firebase.perf.metrics

class Trace(val name: String) {
    val attributes = mutableMapOf<String, String>()
    val metrics = mutableMapOf<String, Long>()
    var startTimeMs: Long? = null
        private set
    var stopTimeMs: Long? = null
        private set

    fun putAttribute(attribute: String, value: String) { attributes[attribute] = value }
    fun getAttribute(attribute: String): String? = attributes[attribute]
    fun putMetric(metricName: String, value: Long) { metrics[metricName] = value }
    fun getLongMetric(metricName: String): Long = metrics[metricName] ?: 0

    /**
     * This stub overwrites the start time on every call; Firebase ignores a second start on a
     * trace that is already running.
     */
    fun start() { startTimeMs = System.currentTimeMillis() }
    fun stop() { if (startTimeMs != null && stopTimeMs == null) stopTimeMs = System.currentTimeMillis() }
}
