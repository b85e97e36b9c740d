/*
 * Hosts the main screen: a row of tabs with badge dots, a content label, and the dialogs the
 * presenter asks for. onCreate builds a RootPresenter from use cases that share the app's
 * preferences, API client and bus, attaches this view, and starts the push check. onResume asks
 * the presenter for regular event updates and onPause for background ones. Tab clicks and dialog
 * buttons report back to presenter handlers.
 */
package com.jalberix.wialon.presentation.root

import android.Manifest
import android.app.*
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.*
import android.preference.PreferenceManager
import android.widget.*
import com.jalberix.wialon.*
import com.jalberix.wialon.domain.entities.UserMessage
import com.jalberix.wialon.domain.interactor.*
import com.jalberix.wialon.domain.interactor.feedbackinfo.*
import com.jalberix.wialon.domain.interactor.localexpiration.*
import com.jalberix.wialon.domain.interactor.menu.*
import com.jalberix.wialon.domain.interactor.migration.*
import com.jalberix.wialon.domain.interactor.monitoring.*
import com.jalberix.wialon.domain.interactor.notifications.*
import com.jalberix.wialon.domain.interactor.usermessages.*
import com.jalberix.wialon.presentation.*
import com.jalberix.wialon.presentation.model.NavigationMenuItemModel
import com.jalberix.wialon.presentation.model.NavigationMenuItemModel.Companion as Tab
import com.jalberix.wialon.presentation.support.showToast

class RootActivity : Activity(), RootContract.ContractView {
    lateinit var presenter: RootPresenter
    private lateinit var intentNavigator: IntentNavigator
    private val tabs = mutableMapOf<Int, TextView>()
    /**
     * Tab ids whose badge is on are kept apart from the views, so setMenu can restore the badges
     * when it rebuilds the row.
     */
    private val badges = mutableSetOf<Int>()
    /**
     * Survives menu rebuilds so that setMenu can reselect the same tab.
     */
    private var selectedTab = Tab.MONITORING
    /**
     * One red 20×20 oval is shared as the badge dot on every badged tab.
     */
    private val badgeDot = ShapeDrawable(OvalShape()).apply {
        paint.color = Color.RED
        intrinsicWidth = 20
        intrinsicHeight = 20
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.root)
        val app = application as App
        val prefs = app.prefs
        val api = app.api
        intentNavigator = IntentNavigator(this)
        // The installed version name goes to CheckWhatsNew, so what's new shows once per version.
        // The default preferences are the legacy source for the migration.
        presenter = RootPresenter(app.listenEvents, IsFirstStart(prefs),
                CheckWhatsNew(prefs, packageManager.getPackageInfo(packageName, 0).versionName!!),
                CheckRateMeDialog(prefs), CheckSurveyDialog(prefs), SetRateLaterDate(prefs), SetSurveyLaterDate(prefs),
                SetNeverShowRateDialog(prefs), SetNeverShowSurveyDialog(prefs), GetFeedbackInfo(prefs),
                GetLaterCount(prefs), GetSurveyLaterCount(prefs), SetIsFirstStart(prefs), app.bus,
                CheckAccountExpiration(api, app.bus), LoadSettings(), GetUserMessages(api), AppNavigator(this),
                intentNavigator, SetMessageRead(api), CheckPushes(api, prefs), RegisterPushes(api, prefs),
                UpdatePushes(api, prefs), UpdateFcmToken(prefs), GetWialonLocalExpiredDate(api),
                GetUnreadNotifications(api),
                MigrateSettingsIfNeeded(PreferenceManager.getDefaultSharedPreferences(this), prefs),
                GetLocalExpirationInfo(api), AnalyticsPostEvent(api),
                IfDeviceRootedSendAnalyticsEvent(AnalyticsPostEvent(api)),
                GetNavigationMenuItems(this, NotificationsTabEnabled()), UpdateSessionItems(api),
                NotificationsTabEnabled())
        // Attaching first gives the presenter this view before its start-up calls run.
        presenter.attachView(this)
        presenter.onViewAttached()
        presenter.checkPushes(getString(R.string.app_name), packageName, Build.MODEL)
    }

    override fun onResume() {
        super.onResume()
        presenter.startRegularAvailableEventsUpdate()
    }

    override fun onPause() {
        super.onPause()
        presenter.startBackgroundAvailableEventsUpdate()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Rebuilds the tab row from scratch. Each tab gets equal width (zero width, full height,
     * weight 1), and a click selects it and notifies the presenter. Badges are reapplied from
     * badges, so a badge set before the menu existed appears once its tab is added. The remembered
     * tab is selected last.
     */
    override fun setMenu(items: List<NavigationMenuItemModel>) {
        val row = findViewById<LinearLayout>(R.id.tabs)!!
        row.removeAllViews()
        tabs.clear()
        for (item in items) {
            val tab = TextView(this)
            tab.text = item.title
            tab.setOnClickListener {
                selectTab(item.id)
                presenter.onAnyTabClicked()
                if (item.id == Tab.REPORTS) presenter.onReportsTabClicked()
            }
            row.addView(tab, LinearLayout.LayoutParams(0, -1, 1f))
            tabs[item.id] = tab
            setBadge(item.id, item.id in badges)
        }
        selectTab(selectedTab)
    }

    /**
     * Records the state even when the tab has no view yet, then sets or clears the dot as the
     * right-hand drawable.
     */
    private fun setBadge(tab: Int, shown: Boolean) {
        if (shown) badges += tab else badges -= tab
        tabs[tab]?.setCompoundDrawablesWithIntrinsicBounds(null, null, if (shown) badgeDot else null, null)
    }

    override fun hideSettingsBadge() = setBadge(Tab.SETTINGS, false)

    override fun hideNotificationsBadge() = setBadge(Tab.NOTIFICATIONS, false)

    override fun hideReportsBadge() = setBadge(Tab.REPORTS, false)

    override fun showSettingsBadge() = setBadge(Tab.SETTINGS, true)

    override fun showNotificationsBadge() = setBadge(Tab.NOTIFICATIONS, true)

    override fun showReportsBadge() = setBadge(Tab.REPORTS, true)

    override fun selectTab(tab: Int) {
        selectedTab = tab
        // The chosen tab gets a white background and the rest get transparent (0). The content
        // label shows the chosen tab's title, or nothing if that tab is absent.
        tabs.forEach { (id, view) -> view.setBackgroundColor(if (id == tab) Color.WHITE else 0) }
        findViewById<TextView>(R.id.content)!!.text = tabs[tab]?.text
    }

    override fun onReportReady() = showToast(this, getString(R.string.report_ready))

    /**
     * Shared builder for titled dialogs; each caller adds buttons that go straight to the matching
     * presenter handler.
     */
    private fun dialog(title: Int) = AlertDialog.Builder(this).setTitle(title)

    override fun showSurveyDialog() {
        dialog(R.string.survey_title)
                .setPositiveButton(R.string.take_survey) { _, _ -> presenter.onSurveyOkClicked(getString(R.string.survey_url)) }
                .setNeutralButton(R.string.later) { _, _ -> presenter.onSurveyLaterClicked() }
                .setNegativeButton(R.string.no) { _, _ -> presenter.onSurveyNoClicked() }.show()
    }

    override fun showFeedbackDialog() {
        val text = EditText(this)
        // The typed text is read when Submit is tapped, not when the dialog opens.
        dialog(R.string.feedback).setView(text)
                .setPositiveButton(R.string.submit) { _, _ -> presenter.onNeedsWorkSubmitted("${text.text}") }
                .setNegativeButton(R.string.no_thanks) { _, _ -> presenter.onNoThanksClicked() }.show()
    }

    override fun showRateMeDialog() {
        dialog(R.string.rate_title).setPositiveButton(R.string.rate) { _, _ -> presenter.onRateClicked() }
                .setNeutralButton(R.string.later) { _, _ -> presenter.onRateLaterClicked() }
                .setNegativeButton(R.string.needs_work) { _, _ -> presenter.onNeedsWorkClicked() }.show()
    }

    /**
     * Opens the store page for this package through the market scheme.
     */
    override fun showSystemRateDialog() = intentNavigator.openUrl("market://details?id=$packageName")

    /**
     * The localized message is formatted with the date here, then handed back to the presenter to
     * show.
     */
    override fun showLocalExpiredAlert(dateOfExpiration: String) =
            presenter.showLocalExpiredAlert(getString(R.string.local_expired_message, dateOfExpiration))

    override fun requestEnablingNotification() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so earlier versions ask
        // nothing.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun requestAvoidDuplication() {
        dialog(R.string.app_name).setMessage(R.string.avoid_duplication).show()
    }

    /**
     * Ignores the notification name and only switches to the Notifications tab.
     */
    override fun showNotificationsScreen(notificationName: String?) = selectTab(Tab.NOTIFICATIONS)

    /**
     * OK on any message alert reports that message's id to the presenter.
     */
    private fun alert(message: UserMessage) = AlertDialog.Builder(this).setTitle(message.title).setMessage(message.text)
            .setPositiveButton(android.R.string.ok) { _, _ -> presenter.onAlertMessageOkClicked(message.id) }

    override fun showSingleNewMessageAlert(userMessage: UserMessage) {
        alert(userMessage).show()
    }

    /**
     * Adds a Show all button that passes the message id to the presenter.
     */
    override fun showMultipleNewMessagesAlert(userMessage: UserMessage) {
        alert(userMessage).setNeutralButton(R.string.show_all) { _, _ -> presenter.onShowAllClicked(userMessage.id) }.show()
    }
}
