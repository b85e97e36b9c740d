/*
 * Provides a base presenter that records its bus subscriptions, so detaching the view unsubscribes
 * them all. It also holds a one-shot action: sessionRestored clears the action set by
 * setOnSessionRestored before running it, so it runs at most once.
 */
package com.jalberix.wialon.presentation

import com.hannesdorfmann.mosby3.mvp.*
import com.jalberix.wialon.domain.event.*

interface BaseMvpView : MvpView

abstract class BaseMvpPresenter<V : BaseMvpView>(private val subscriber: EventSubscriber) : MvpBasePresenter<V>() {
    private val handlers = mutableListOf<() -> Unit>()
    private var onSessionRestored: (() -> Unit)? = null

    fun subscribe(event: Event, handler: () -> Unit) {
        handlers += handler
        subscriber.subscribe(event, handler)
    }

    fun setOnSessionRestored(action: () -> Unit) {
        onSessionRestored = action
    }

    protected fun sessionRestored() = onSessionRestored?.also { onSessionRestored = null }?.invoke()

    override fun detachView() {
        super.detachView()
        handlers.forEach(subscriber::unsubscribe)
        handlers.clear()
    }
}
