/*
 * Holds the objects every screen shares: one private preferences file, one event bus, and an API
 * client and event poller that are built lazily on first use and reuse that bus and those
 * preferences.
 */
package com.jalberix.wialon

import android.app.Application
import com.jalberix.wialon.data.ApiClient
import com.jalberix.wialon.domain.event.EventBus
import com.jalberix.wialon.domain.interactor.ListenEvents

class App : Application() {
    val prefs by lazy { getSharedPreferences("app", MODE_PRIVATE) }
    val bus = EventBus()
    val api by lazy { ApiClient(prefs, bus) }
    val listenEvents by lazy { ListenEvents(api, bus) }
}
