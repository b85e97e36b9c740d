/*
 * Lets code announce app events to listeners. EventBus keeps event-handler pairs in a list.
 * publish delays delivery to the main looper, so handlers run on the main thread even when the
 * event is published from a worker thread.
 */
package com.jalberix.wialon.domain.event

import android.os.*

enum class Event {
    ALL_NOTIFICATIONS_READ, NEW_NOTIFICATION_MESSAGE_RECEIVED, REPORT_READY, REPORT_SHOWN,
    CMS_MESSAGES_UPDATED, CMS_MESSAGES_REMOVED, CMS_MESSAGES_UPDATED_FROM_AVL_EVENTS,
    HIDE_ACCOUNT_EXPIRATION_BADGE, SHOW_ACCOUNT_EXPIRATION_BADGE, SESSION_EXPIRED, MENU_UPDATED
}

interface EventSubscriber {
    fun subscribe(event: Event, handler: () -> Unit)
    fun unsubscribe(handler: () -> Unit)
}

class EventBus : EventSubscriber {
    private val handlers = mutableListOf<Pair<Event, () -> Unit>>()

    override fun subscribe(event: Event, handler: () -> Unit) {
        handlers += event to handler
    }

    override fun unsubscribe(handler: () -> Unit) {
        // Matches handlers by identity and removes a handler from every event it was subscribed
        // to.
        handlers.removeAll { it.second == handler }
    }

    fun publish(event: Event) = Handler(Looper.getMainLooper()).post {
        handlers.filter { it.first == event }.forEach { it.second() }
    }
}
