package com.jalberix.wialon.presentation

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.jalberix.wialon.domain.event.Event
import com.jalberix.wialon.domain.event.EventSubscriber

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

    protected fun sessionRestored() {
        val action = onSessionRestored
        onSessionRestored = null
        action?.invoke()
    }

    override fun detachView() {
        super.detachView()
        handlers.forEach(subscriber::unsubscribe)
        handlers.clear()
    }
}
