/*
 * Provides the use-case base and the small use cases built on it. execute runs run() on one
 * executor that every use case shares, so use cases run one at a time in the order they were
 * submitted. It wraps the outcome in Either and hands it to the callback on the main looper. Use
 * cases that take inputs get them through params, which is called before execute. The rate and
 * survey checks and their setters share preference keys built from a prefix plus _later, _never or
 * _count, so each check sees what its setters wrote.
 */
package com.jalberix.wialon.domain.interactor

import android.content.SharedPreferences
import android.os.*
import com.jalberix.wialon.data.*
import com.jalberix.wialon.domain.entities.AnalyticsEvent
import com.jalberix.wialon.domain.event.*
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/**
 * Holds either a failure (Left) or a value (Right). either calls exactly one of the two functions.
 */
sealed class Either<out L, out R> {
    class Left<out L>(val value: L) : Either<L, Nothing>()
    class Right<out R>(val value: R) : Either<Nothing, R>()

    fun either(fnL: (L) -> Unit, fnR: (R) -> Unit) = if (this is Left) fnL(value) else fnR((this as Right).value)
}

abstract class UseCase<T> {
    abstract fun run(): T

    /**
     * An exception thrown by run is caught and delivered to the callback as Left instead of
     * escaping the executor thread.
     */
    open fun execute(onResult: (Either<Exception, T>) -> Unit = {}) = executor.execute {
        val result = try { Either.Right(run()) } catch (e: Exception) { Either.Left(e) }
        Handler(Looper.getMainLooper()).post { onResult(result) }
    }

    companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}

/**
 * 7 days × 24 hours × 3,600,000 ms = 604,800,000 ms.
 */
private const val WEEK_MILLIS = 7 * 24 * 3_600_000L

abstract class DialogCheck(private val prefs: SharedPreferences, private val key: String) {
    /**
     * Shows when the never flag is unset and a week has passed since the last later click. With no
     * stored later time, the default of minus one week makes the gap at least a week, so the
     * dialog shows on a fresh install. A later click at time T hides it until T + 604,800,000 ms.
     */
    protected fun shouldShow() = !prefs.getBoolean(key + "_never", false) &&
            System.currentTimeMillis() - prefs.getLong(key + "_later", -WEEK_MILLIS) >= WEEK_MILLIS
}

abstract class PrefsUseCase<T>(private val prefs: SharedPreferences, private val use: SharedPreferences.() -> T) : UseCase<T>() {
    override fun run() = prefs.use()
}

/**
 * Records the time of the later click and bumps the key's counter, so rate_count goes 0, 1, 2 over
 * two clicks.
 */
private fun SharedPreferences.setLaterDate(key: String) = edit().putLong(key + "_later", System.currentTimeMillis())
        .putInt(key + "_count", getInt(key + "_count", 0) + 1).commit()

private fun SharedPreferences.setNever(key: String) = edit().putBoolean(key + "_never", true).commit()

class CheckRateMeDialog(prefs: SharedPreferences) : DialogCheck(prefs, "rate") {
    fun shouldShowRateMeDialog() = shouldShow()
}

class SetRateLaterDate(prefs: SharedPreferences) : PrefsUseCase<Unit>(prefs, { setLaterDate("rate") })

class GetLaterCount(prefs: SharedPreferences) : PrefsUseCase<Int>(prefs, { getInt("rate_count", 0) })

class SetNeverShowRateDialog(prefs: SharedPreferences) : PrefsUseCase<Unit>(prefs, { setNever("rate") })

class CheckSurveyDialog(prefs: SharedPreferences) : DialogCheck(prefs, "survey") {
    fun shouldShowSurveyDialog() = shouldShow()
}

class SetSurveyLaterDate(prefs: SharedPreferences) : PrefsUseCase<Unit>(prefs, { setLaterDate("survey") })

class GetSurveyLaterCount(prefs: SharedPreferences) : PrefsUseCase<Int>(prefs, { getInt("survey_count", 0) })

class SetNeverShowSurveyDialog(prefs: SharedPreferences) : PrefsUseCase<Unit>(prefs, { setNever("survey") })

class CheckWhatsNew(private val prefs: SharedPreferences, private val versionName: String) {
    // Returns true once per new version name. When the stored name differs, it stores the current
    // one and returns the result of commit, so the next call with the same version returns false.
    fun shouldShowWhatsNew() = prefs.getString("version_name", null) != versionName &&
            prefs.edit().putString("version_name", versionName).commit()
}

class IsFirstStart(prefs: SharedPreferences) : PrefsUseCase<Boolean>(prefs, { getBoolean("first_start", true) })

class SetIsFirstStart(prefs: SharedPreferences) : PrefsUseCase<Unit>(prefs, { edit().putBoolean("first_start", false).commit() })

class LoadSettings

class NotificationsTabEnabled {
    fun isEnabled() = Features.isShowNotifications() || Features.isPushAvailable()
}

class AnalyticsPostEvent(private val api: ApiClient) : UseCase<Unit>() {
    private lateinit var event: AnalyticsEvent

    fun params(event: AnalyticsEvent) = apply { this.event = event }

    override fun run() {
        api.call("analytics/post", JSONObject().put("category", event.category).put("action", event.action)
                .put("label", event.label))
    }
}

class IfDeviceRootedSendAnalyticsEvent(private val analyticsPostEvent: AnalyticsPostEvent) : UseCase<Unit>() {
    private lateinit var model: String

    fun params(model: String) = apply { this.model = model }

    override fun run() {
        // Treats the device as rooted if any directory on PATH holds a file named su. The
        // analytics use case's run is called directly, so the post happens inside this task on the
        // executor.
        if (System.getenv("PATH").orEmpty().split(':').any { File(it, "su").exists() }) {
            analyticsPostEvent.params(AnalyticsEvent("Device", "rooted", model)).run()
        }
    }
}

class CheckAccountExpiration(private val api: ApiClient, private val bus: EventBus) : UseCase<Boolean>() {
    private var notify = false

    fun params(notify: Boolean) = apply { this.notify = notify }

    /**
     * A balance of 7 days or fewer counts as expiring: 3 gives true and 30 gives false. When
     * notify is set, the result also shows or hides the expiration badge through the bus.
     */
    override fun run() = (api.call("account/expiration").getInt("days_left") <= 7).also {
        if (notify) bus.publish(if (it) Event.SHOW_ACCOUNT_EXPIRATION_BADGE else Event.HIDE_ACCOUNT_EXPIRATION_BADGE)
    }
}

/**
 * Polls the events service on a fixed interval while listening is on. execute replaces the usual
 * one-shot run: it cancels any pending poll and, if listen is true, polls at once. Each poll
 * queues run on the executor and posts the next poll after intervalMillis, so calling execute with
 * listen false stops the loop.
 */
class ListenEvents(private val api: ApiClient, private val bus: EventBus) : UseCase<Unit>() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel the pending post.
     */
    private val poll = Runnable { poll() }
    private var listen = false
    private var intervalMillis = 0L

    fun params(listen: Boolean, intervalMillis: Long) = apply {
        this.listen = listen
        this.intervalMillis = intervalMillis
    }

    override fun execute(onResult: (Either<Exception, Unit>) -> Unit) {
        handler.removeCallbacks(poll)
        if (listen) poll()
    }

    private fun poll() {
        super.execute {}
        handler.postDelayed(poll, intervalMillis)
    }

    override fun run() {
        // Each known name is tested once, so repeated names still publish a single event, and
        // unknown names are ignored.
        val events = api.call("events").getJSONArray("events").let { all -> List(all.length()) { all.getString(it) } }
        if ("messages" in events) bus.publish(Event.CMS_MESSAGES_UPDATED_FROM_AVL_EVENTS)
        if ("notification" in events) bus.publish(Event.NEW_NOTIFICATION_MESSAGE_RECEIVED)
    }
}
