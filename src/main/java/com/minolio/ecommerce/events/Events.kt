package com.minolio.ecommerce.events

import android.content.Context
import android.util.Log

data class Event(val name: String, val params: Map<String, String>?)

/** Analytics events: logged, and kept for the session so that they can be read back. */
object EventManager {
    val sentEvents = mutableListOf<Event>()

    fun sendEvent(context: Context, event: Event) {
        Log.i("EventManager", "${event.name} ${event.params}")
        sentEvents.add(event)
    }
}
