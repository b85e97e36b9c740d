/*
 * Runs the app under Robolectric against a local stub server and checks what the user sees and
 * what reaches the server. Each test starts a server from a JSON state, points the API at it, and
 * seeds the login token and a session id. settle drains both the main looper and the shared
 * use-case executor several times, because results pass back and forth between them. Helpers read
 * tab badges, dialog titles, call counts and posted records.
 */
package com.jalberix.wialon

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.*
import android.app.AlertDialog.*
import android.content.Intent
import android.content.Intent.*
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.*
import com.google.firebase.iid.FirebaseInstanceId
import com.jalberix.faq.presenter.FaqActivity
import com.jalberix.wialon.data.*
import com.jalberix.wialon.domain.event.Event
import com.jalberix.wialon.domain.event.Event.*
import com.jalberix.wialon.domain.interactor.*
import com.jalberix.wialon.presentation.IntentNavigator
import com.jalberix.wialon.presentation.root.*
import com.jalberix.wialon.stub.TrackingServer
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

val app get() = RuntimeEnvironment.getApplication() as App

fun startServer(state: JSONObject) = TrackingServer(state).also {
    UrlSource.setMainApiUrl(it.url)
    app.prefs.edit().putString(ApiClient.TOKEN, state.getString("token")).putString(ApiClient.SESSION_ID, "old").commit()
}

/**
 * setup drives the activity through create, start and resume; settle then lets the start-up use
 * cases and their callbacks finish.
 */
fun startRoot() = Robolectric.buildActivity(RootActivity::class.java).setup().also { settle() }

/**
 * First advances main-looper time so delayed posts such as the next poll run. Because the executor
 * has a single thread, an empty task finishing means all earlier tasks have finished. Each of the
 * six rounds waits for that, then idles the main looper, so chains of up to six
 * use-case-to-callback hops complete.
 */
fun settle(seconds: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    repeat(6) {
        UseCase.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun RootActivity.tabs() = findViewById<LinearLayout>(R.id.tabs)!!

/**
 * Joins tab titles with commas and marks a tab with * when it has a right-hand drawable, for
 * example Monitoring, Notifications*, Reports, Settings.
 */
fun RootActivity.badges() = (0 until tabs().childCount).map { tabs().getChildAt(it) as TextView }
        .joinToString { "${it.text}" + if (it.compoundDrawables[2] != null) "*" else "" }

fun dialogs() = ShadowDialog.getShownDialogs().map { "${shadowOf(it as AlertDialog).title}" }

/**
 * Turns each posted JSON object into its values joined by / in key iteration order, for example
 * Device/rooted/model.
 */
fun TrackingServer.posted(key: String) = state.getJSONArray(key).let { all ->
    List(all.length()) { i -> all.getJSONObject(i).let { o -> o.keys().asSequence().joinToString("/") { "${o[it]}" } } }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Server state: a token and user name, 3 days left on the account, two units, one unread
     * notification, one unread and one read message, and a local expiration 50 days away.
     */
    private val server = startServer(JSONObject("""{token:t,user:ann,days_left:3,units:[A,B],unread_notifications:1,
        messages:[{id:1,title:Hi,text:1},{id:2,title:Old,text:2,read:true}],local_expiration:{date:"2027-01-31",days_left:50}}"""))

    @After
    fun tearDown() = server.stop()

    private fun count(svc: String) = server.calls.count { it == svc }

    private fun analytics(category: String) = server.posted("analytics").filter { it.startsWith(category) }

    private fun click(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { settle() }

    private fun RootActivity.tab(index: Int) = tabs().getChildAt(index).performClick().also { settle() }

    private fun RootActivity.then(action: RootPresenter.() -> Unit) = presenter.action().also { settle() }

    /**
     * Publishes on the real bus, then settles so the main-thread delivery runs.
     */
    private fun publish(vararg events: Event) = events.forEach(app.bus::publish).also { settle() }

    @Test
    fun opensWithWhatsNewOnceAndUnits() {
        // Two launches: what's new is expected only on the first, the Hi alert on both because it
        // is never confirmed, and both units are expected in session_units.
        startRoot()
        startRoot()
        assertEquals(listOf("What's new", "Hi", "Hi"), dialogs())
        assertEquals(2, server.state.getJSONArray("session_units").length())
    }

    @Test
    fun showsBadgesOnOpen() {
        // 3 days left badges Settings and one unread badges Notifications; with 30 days and
        // nothing unread, both badges clear.
        assertEquals("Monitoring, Notifications*, Reports, Settings*", startRoot().get().badges())
        server.state.put("days_left", 30).put("unread_notifications", 0).put("messages", JSONArray())
        assertEquals("Monitoring, Notifications, Reports, Settings", startRoot().get().badges())
    }

    @Test
    fun showsUserMessageAlerts() {
        startRoot()
        // OK marks message 1 read. On the next launch the two new unread messages are expected to
        // give one alert, titled B, whose Show all marks only message 4 read and leaves the
        // Settings tab selected.
        click(BUTTON_POSITIVE)
        val messages = server.state.getJSONArray("messages").put(JSONObject("{id:3,title:A,text:a}"))
                .put(JSONObject("{id:4,title:B,text:b}"))
        val activity = startRoot().get()
        click(BUTTON_NEUTRAL)
        assertEquals(listOf("What's new", "Hi", "B"), dialogs())
        assertEquals("[true, true, false, true] Settings", "${(0..3).map { messages.getJSONObject(it).has("read") }} " +
                activity.findViewById<TextView>(R.id.content)!!.text)
    }

    @Test
    fun followsServerEventsWhileOpen() {
        server.state.put("unread_notifications", 0)
        val controller = startRoot()
        // After start, a new message and notification appear and the server drops all sessions.
        // Ten seconds later, polling is expected to have shown the message, badged Notifications,
        // and logged in once more.
        server.addMessage("New", "x")
        server.addNotification()
        server.sessions.clear()
        settle(10)
        assertEquals(listOf("What's new", "Hi", "New"), dialogs())
        assertTrue("Notifications*" in controller.get().badges())
        assertEquals(listOf(2, 3, 3), listOf(count("token/login"), count("units/update_session"), count("events")))
        // While paused, 239 seconds add only one events call, so background polling is slower than
        // the foreground rate.
        controller.pause()
        settle(239)
        assertEquals(4, count("events"))
        controller.resume().pause().destroy()
        settle(239)
        assertEquals(7, count("events"))
    }

    @Test
    fun followsEventsFromTheApp() {
        server.state.put("days_left", 30).put("messages", JSONArray())
        val activity = startRoot().get()
        // Badges follow bus events directly: REPORT_SHOWN clears Reports, the account events
        // toggle Settings, and a new notification badges Notifications. Once the row is emptied,
        // MENU_UPDATED rebuilds it, and clicking Reports clears its badge.
        publish(REPORT_READY, REPORT_SHOWN, SHOW_ACCOUNT_EXPIRATION_BADGE, ALL_NOTIFICATIONS_READ)
        assertEquals("Monitoring, Notifications, Reports, Settings*", activity.badges())
        publish(REPORT_READY, NEW_NOTIFICATION_MESSAGE_RECEIVED, HIDE_ACCOUNT_EXPIRATION_BADGE)
        assertEquals("Report ready", ShadowToast.getTextOfLatestToast())
        assertEquals("Monitoring, Notifications*, Reports*, Settings", activity.badges())
        activity.tabs().removeAllViews()
        publish(MENU_UPDATED)
        activity.tab(2)
        assertEquals("Monitoring, Notifications*, Reports, Settings", activity.badges())
    }

    @Test
    fun asksForRatingAfterTenSecondsAndAWeekAfterLater() {
        val activity = startRoot().get()
        // Eleven seconds in, a tab click is expected to bring up the rate dialog. Later hides it
        // for a week of clock time, then Needs work leads to the feedback box. Analytics labels
        // are expected in click order, with the second later recorded as later(2).
        settle(11)
        activity.tab(0)
        click(BUTTON_NEUTRAL)
        activity.then { onRateLaterClicked() }
        ShadowSystemClock.advanceBy(Duration.ofDays(7))
        activity.tab(0)
        click(BUTTON_NEGATIVE)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Slow")
        click(BUTTON_POSITIVE)
        activity.then { onRateClicked() }
        activity.then { onNeedsWorkClicked() }
        click(BUTTON_NEGATIVE)
        assertEquals("market://details?id=com.jalberix.wialon", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("later", "later(2)", "no", "Slow ann (${server.url})", "yes", "no"),
                analytics("Rate").map { it.split('/', limit = 3)[2] })
    }

    @Test
    fun offersSurveyBeforeRating() {
        val activity = startRoot().get()
        // Taking the survey opens its page. Only one survey dialog is expected, and the analytics
        // record yes, later, later(2) and no in order.
        activity.tab(0)
        click(BUTTON_POSITIVE)
        assertEquals("https://survey.example.com/", shadowOf(activity).nextStartedActivity.dataString)
        activity.tab(0)
        activity.then { onSurveyLaterClicked() }
        activity.then { onSurveyLaterClicked() }
        activity.then { onSurveyNoClicked() }
        assertEquals(listOf("What's new", "Hi", "Take a short survey?"), dialogs())
        assertEquals("yes later later(2) no", analytics("Survey1").joinToString(" ") { it.substringAfterLast('/') })
    }

    @Test
    fun registersPushes() {
        val token = FirebaseInstanceId.instanceId.result!!.token
        // The first launch registers the device with the current token. The second finds the
        // registration unchanged. After the server's token is set to old, the third sends one
        // update. A record from another app name on this device then brings up the dialog titled
        // with the app name.
        startRoot()
        assertEquals(listOf("Fleet Tracker/com.jalberix.wialon/${Build.MODEL}/$token"), server.posted("pushes"))
        startRoot()
        val push = server.state.getJSONArray("pushes").getJSONObject(0).put("token", "old")
        startRoot()
        assertEquals(listOf(1, 1, token), listOf(count("push/register"), count("push/update"), push["token"]))
        push.put("app_name", "Other")
        startRoot()
        assertEquals("Fleet Tracker", dialogs().last())
    }

    @Test
    fun asksForNotificationsOnFirstStartAndMigrates() {
        // Only the first start asks for notifications, copies the legacy sort setting, and posts
        // the rooted event. The second start requests no permission.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sort", "name").commit()
        val first = startRoot().get()
        assertEquals(POST_NOTIFICATIONS, shadowOf(first).lastRequestedPermission.requestedPermissions[0])
        assertEquals("name", app.prefs.getString("sort", null))
        assertEquals(listOf("Device/rooted/${Build.MODEL}"), server.posted("analytics"))
        assertNull(shadowOf(startRoot().get()).lastRequestedPermission)
    }

    @Test
    fun showsLocalExpiry() {
        // The date is formatted into the message, and the local alert analytics are expected to
        // carry the server address and the 50 days left.
        startRoot().get().showLocalExpiredAlert("2027-01-31")
        settle()
        assertEquals("It expires on 2027-01-31.", "${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message}")
        assertEquals(listOf("Local_alert/server_name/${server.url}", "Local_alert/days_left/50"), analytics("Local"))
    }

    private val activity by lazy { Robolectric.setupActivity(Activity::class.java) }

    private fun started() = shadowOf(activity).nextStartedActivity

    private fun chosen() = started().getParcelableExtra<Intent>(EXTRA_INTENT)!!

    @Test
    fun sharesOpensAndMails() {
        // The expected path segments show the documentation in Russian for ru and falling back to
        // en for German. With no mail app, a toast is expected. A report file is shared as a
        // content URI, and the matching viewer is offered among the initial intents.
        val navigator = IntentNavigator(activity)
        navigator.copyCoordinates("55.7, 37.6")
        assertEquals("55.7, 37.6", chosen().getStringExtra(EXTRA_TEXT))
        Locale.setDefault(Locale("ru"))
        navigator.openDocumentation()
        Locale.setDefault(Locale.GERMAN)
        navigator.openDocumentation()
        assertEquals(listOf("en", "ru"), List(2) { started().data!!.pathSegments[0] })
        navigator.showFeedback("ann")
        val mail = chosen().data!!.schemeSpecificPart
        assertTrue(mail, mail.startsWith("support@feedback.example?subject=Fleet Tracker for Android: 1.0&body=") &&
                "Application - Fleet Tracker 1.0 com.jalberix.wialon" in mail && "User name - ann" in mail)
        shadowOf(app).checkActivities(true)
        navigator.showFeedback(null)
        assertEquals("No e-mail app", ShadowToast.getTextOfLatestToast())
        val uri = Uri.parse("content://com.jalberix.wialon/cache/report.pdf")
        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "pdf.viewer"; name = "View" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION_VIEW, uri), viewer)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION_CHOOSER), viewer)
        navigator.shareReportResult(File(app.cacheDir, "report.pdf").path)
        val chooser = started()
        assertEquals(uri, chooser.getParcelableExtra<Intent>(EXTRA_INTENT)!!.getParcelableExtra<Uri>(EXTRA_STREAM))
        assertEquals("pdf.viewer", (chooser.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)!![0] as Intent).component!!.packageName)
    }

    @Test
    fun faqShowsPageAndMailsSupport() {
        // The page is expected in the second child (the WebView), and the first child's click
        // mails the encoded address.
        FaqActivity.startActivity(activity, "https://docs.example.com/en/", "a@b.c", "Hi", "Body")
        val faq = Robolectric.buildActivity(FaqActivity::class.java, started()).setup().get()
        val layout = faq.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals("https://docs.example.com/en/", shadowOf(layout.getChildAt(1) as WebView).lastLoadedUrl)
        layout.getChildAt(0).performClick()
        assertEquals("mailto:a%40b.c?subject=Hi&body=Body", shadowOf(faq).nextStartedActivity.getParcelableExtra<Intent>(EXTRA_INTENT)!!.dataString)
    }
}
