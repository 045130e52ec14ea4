/*
 * Stand-in for the React Native bridge (react-android is not served): plain maps and arrays, the
 * promise, the module base class and the application context, with only the members the app calls.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

private fun typeOf(value: Any?): ReadableType = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

interface ReadableMap {
    val entryIterator: Iterator<Map.Entry<String, Any?>>
    fun hasKey(name: String): Boolean
    fun getType(name: String): ReadableType
    fun getDouble(name: String): Double
    fun getString(name: String): String?
    fun getArray(name: String): ReadableArray?
    fun getMap(name: String): ReadableMap?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String
    fun getMap(index: Int): ReadableMap
    fun getDouble(index: Int): Double
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
    fun pushString(value: String?)
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()
    override val entryIterator get() = values.entries.iterator()
    override fun hasKey(name: String) = values.containsKey(name)
    override fun getType(name: String) = typeOf(values[name])
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getString(name: String) = values[name] as String?
    override fun getArray(name: String) = values[name] as ReadableArray?
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun toHashMap() = HashMap(values)
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
    override fun toString() = values.toString()
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()
    override fun size() = values.size
    override fun getString(index: Int) = values[index] as String
    override fun getMap(index: Int) = values[index] as ReadableMap
    override fun getDouble(index: Int) = (values[index] as Number).toDouble()
    override fun pushMap(map: ReadableMap?) { values.add(map) }
    override fun pushString(value: String?) { values.add(value) }
    override fun toString() = values.toString()
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String?, message: String?)
    fun reject(code: String?, message: String?, throwable: Throwable?)
    fun reject(code: String?)
    fun reject(throwable: Throwable)
}

interface NativeModule {
    fun getName(): String
}

/** The host's context: the current activity, the native modules and the events sent to JS. */
open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    private val modules = mutableListOf<NativeModule>()
    /** What the JS side would receive, in order: event name to payload. */
    val emittedEvents = mutableListOf<Pair<String, Any?>>()

    fun addNativeModule(module: NativeModule) { modules.add(module) }

    /**
     * This stub searches only the modules passed to addNativeModule, returning the first one of
     * the type in the order they were added, or null if none was added; React Native looks modules
     * up through its running instance.
     */
    fun <T : NativeModule> getNativeModule(type: Class<T>): T? = modules.filterIsInstance(type).firstOrNull()

    /**
     * This stub only appends the event to emittedEvents, so nothing reaches a JS runtime; React
     * Native's ReactContext delivers it to JS through the device event emitter.
     */
    fun emitDeviceEvent(eventName: String, data: Any?) { emittedEvents.add(eventName to data) }
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity? get() = reactApplicationContext.currentActivity
}
