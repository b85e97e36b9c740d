/*
 * Runs the root screen: it reacts to tab clicks, rate and survey dialog choices, push setup and
 * event-bus events by starting interactors and turning their results into view actions. Interactor
 * results come back through small Result subclasses that drop failures and run a presenter lambda
 * on success, and subscribed events go through EventHandler subclasses in the same way. Badge
 * state lives in one shared set, and each change redraws all badges together through a single view
 * action. attachView has to run before onViewAttached, because it records whether the what's-new
 * screen is due, and onViewAttached uses that flag and starts the rate-dialog timer.
 */
package com.jalberix.wialon.presentation.root

import android.os.Build

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter.ViewAction

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.jalberix.wialon.data.Features
import com.jalberix.wialon.data.UrlSource
import com.jalberix.wialon.domain.entities.AnalyticsEvent
import com.jalberix.wialon.domain.entities.UserMessage
import com.jalberix.wialon.domain.event.Event
import com.jalberix.wialon.domain.event.EventSubscriber
import com.jalberix.wialon.domain.interactor.Either
import com.jalberix.wialon.domain.interactor.AnalyticsPostEvent
import com.jalberix.wialon.domain.interactor.CheckAccountExpiration
import com.jalberix.wialon.domain.interactor.CheckRateMeDialog
import com.jalberix.wialon.domain.interactor.CheckSurveyDialog
import com.jalberix.wialon.domain.interactor.CheckWhatsNew
import com.jalberix.wialon.domain.interactor.GetLaterCount
import com.jalberix.wialon.domain.interactor.GetSurveyLaterCount
import com.jalberix.wialon.domain.interactor.IfDeviceRootedSendAnalyticsEvent
import com.jalberix.wialon.domain.interactor.IsFirstStart
import com.jalberix.wialon.domain.interactor.ListenEvents
import com.jalberix.wialon.domain.interactor.LoadSettings
import com.jalberix.wialon.domain.interactor.NotificationsTabEnabled
import com.jalberix.wialon.domain.interactor.SetIsFirstStart
import com.jalberix.wialon.domain.interactor.SetNeverShowRateDialog
import com.jalberix.wialon.domain.interactor.SetNeverShowSurveyDialog
import com.jalberix.wialon.domain.interactor.SetRateLaterDate
import com.jalberix.wialon.domain.interactor.SetSurveyLaterDate
import com.jalberix.wialon.domain.interactor.feedbackinfo.GetFeedbackInfo
import com.jalberix.wialon.domain.interactor.localexpiration.GetLocalExpirationInfo
import com.jalberix.wialon.domain.interactor.localexpiration.GetWialonLocalExpiredDate
import com.jalberix.wialon.domain.interactor.menu.GetNavigationMenuItems
import com.jalberix.wialon.domain.interactor.migration.MigrateSettingsIfNeeded
import com.jalberix.wialon.domain.interactor.monitoring.UpdateSessionItems
import com.jalberix.wialon.domain.interactor.notifications.CheckPushes
import com.jalberix.wialon.domain.interactor.notifications.GetUnreadNotifications
import com.jalberix.wialon.domain.interactor.notifications.RegisterPushes
import com.jalberix.wialon.domain.interactor.notifications.UpdateFcmToken
import com.jalberix.wialon.domain.interactor.notifications.UpdatePushes
import com.jalberix.wialon.domain.interactor.usermessages.GetUserMessages
import com.jalberix.wialon.domain.interactor.usermessages.SetMessageRead
import com.jalberix.wialon.presentation.AppNavigator
import com.jalberix.wialon.presentation.BaseMvpPresenter
import com.jalberix.wialon.presentation.IntentNavigator
import com.jalberix.wialon.presentation.model.NavigationMenuItemModel

import javax.inject.Inject

/**
 * The EventSubscriber goes only to the base presenter and is not kept here; subscriptions made in
 * attachView go through it.
 */
class RootPresenter @Inject constructor(
        private val listenEvents: ListenEvents,
        private val isFirstStart: IsFirstStart,
        private val checkWhatsNew: CheckWhatsNew,
        private val checkRateMeDialog: CheckRateMeDialog,
        private val checkSurveyDialog: CheckSurveyDialog,
        private val setRateLaterDate: SetRateLaterDate,
        private val setSurveyLaterDate: SetSurveyLaterDate,
        private val setNeverShowRateDialog: SetNeverShowRateDialog,
        private val setNeverShowSurveyDialog: SetNeverShowSurveyDialog,
        private val getFeedbackInfo: GetFeedbackInfo,
        private val getLaterCount: GetLaterCount,
        private val getSurveyLaterCount: GetSurveyLaterCount,
        private val setIsFirstStart: SetIsFirstStart,
        subscriber: EventSubscriber,
        private val checkAccountExpiration: CheckAccountExpiration,
        private val loadSettings: LoadSettings,
        private val getUserMessages: GetUserMessages,
        private val appNavigator: AppNavigator,
        private val intentNavigator: IntentNavigator,
        private val setMessageRead: SetMessageRead,
        private val checkPushes: CheckPushes,
        private val registerPushes: RegisterPushes,
        private val updatePushes: UpdatePushes,
        private val updateFcmToken: UpdateFcmToken,
        private val getWialonLocalExpiredDate: GetWialonLocalExpiredDate,
        private val getUnreadNotifications: GetUnreadNotifications,
        private val migrateSettingsIfNeeded: MigrateSettingsIfNeeded,
        private val getLocalExpirationInfo: GetLocalExpirationInfo,
        private val analyticsPostEvent: AnalyticsPostEvent,
        private val ifDeviceRootedSendAnalyticsEvent: IfDeviceRootedSendAnalyticsEvent,
        private val getNavigationMenuItems: GetNavigationMenuItems,
        private val updateSessionItems: UpdateSessionItems,
        private val notificationsTabEnabled: NotificationsTabEnabled) :
        BaseMvpPresenter<RootContract.ContractView>(subscriber), RootContract.Presenter {

    companion object {
        /**
         * Minimum time between onViewAttached and a tab click before the rate dialog may open: a
         * click 12,000 ms after attach qualifies, one at 8,000 ms does not.
         */
        const val RATE_DIALOG_WAIT_TIME_MILLIS = 10_000
    }

    // Set in attachView and cleared after the first onViewAttached that acts on it, so what's-new
    // opens at most once per attach.
    private var shouldShowWhatsNew = false
    // Keeps the new-message alert from opening again on later checks; only
    // CMS_MESSAGES_UPDATED_FROM_AVL_EVENTS resets it.
    private var wasMessageShown = false
    // Badges that are currently wanted; being a set, showing the same badge twice has no extra
    // effect, and updateBadges always reads the whole set.
    private val badgesToShow = mutableSetOf<BadgeType>()
    // Stays at Long.MAX_VALUE until onViewAttached, so now minus this is negative and the rate
    // dialog cannot open before then.
    var viewAttachedTimeStamp = Long.MAX_VALUE

    override fun detachView() {
        super.detachView()
        // After detach, event polling continues on the same 240,000 ms interval that
        // startBackgroundAvailableEventsUpdate uses.
        listenEvents.params(true, 240_000L).execute()
    }

    // Records the "no" answer and opens the feedback dialog; the rate dialog is switched off only
    // later, in onNeedsWorkSubmitted or onNoThanksClicked.
    override fun onNeedsWorkClicked() {
        analyticsPostEvent.params(AnalyticsEvent(
                category = "Rate",
                action = "Like",
                label = "no"
        )).execute(needsWorkAnalyticsResult)
        ifViewAttached(needsWorkViewAction)
    }

    override fun onRateLaterClicked() {
        setRateLaterDate.execute(rateLaterDateResult)
        // Analytics label is "later" on the first postponement and "later(n)" once the count n is
        // above 1, e.g. "later(3)".
        getLaterCount.execute(RateLaterCountResult(this))
    }

    override fun onRateClicked() {
        analyticsPostEvent.params(AnalyticsEvent(
                category = "Rate",
                action = "Like",
                label = "yes"
        )).execute(rateAnalyticsResult)
        ifViewAttached(rateViewAction)
        // A "yes" opens the system rating flow and turns the rate dialog off permanently.
        setNeverShowRateDialog.execute(neverShowRateResult)
    }

    override fun onNoThanksClicked() {
        setNeverShowRateDialog.execute(noThanksResult)
    }

    override fun onNeedsWorkSubmitted(text: String) {
        // The feedback info is joined with the user's text as "text info" in the analytics label,
        // and the rate dialog is turned off at the same time.
        getFeedbackInfo.execute(NeedsWorkFeedbackResult(text))
        setNeverShowRateDialog.execute(neverShowRateAfterFeedbackResult)
    }

    override fun onAnyTabClicked() {
        // The rate dialog takes priority over the survey. If the rate dialog is due but only 5,000
        // ms have passed since attach, the survey check runs instead.
        if (checkRateMeDialog.shouldShowRateMeDialog() && System.currentTimeMillis()
                - viewAttachedTimeStamp > RATE_DIALOG_WAIT_TIME_MILLIS) {
            ifViewAttached(anyTabViewAction)
        } else if (checkSurveyDialog.shouldShowSurveyDialog()) {
            ifViewAttached(ShowSurveyDialogViewAction)
        }
    }

    override fun onSurveyOkClicked(url: String) {
        intentNavigator.openUrl(url)
        // The URL opens first; storing the never-show flag and posting the analytics event both
        // ignore their results.
        setNeverShowSurveyDialog.execute { }
        analyticsPostEvent.params(AnalyticsEvent(category = "Survey1", action = "take_a_survey", label = "yes"))
                .execute { }
    }

    override fun onSurveyLaterClicked() {
        setSurveyLaterDate.execute {}
        // The count read after storing the later date sets the label: plain "later" at count 1,
        // "later(2)" at count 2. If reading the count fails, nothing is posted.
        getSurveyLaterCount.execute { either ->
            either.either({}, { count ->
                analyticsPostEvent.params(AnalyticsEvent(
                        category = "Survey1",
                        action = "take_a_survey",
                        label = "later" + if (count > 1) "($count)" else ""
                )).execute {}
            })
        }
    }

    override fun onSurveyNoClicked() {
        setNeverShowSurveyDialog.execute { }
        analyticsPostEvent.params(AnalyticsEvent(category = "Survey1", action = "take_a_survey", label = "no"))
                .execute { }
    }

    override fun attachView(view: RootContract.ContractView) {
        super.attachView(view)
        if ("com.example.client" != "com.example.client_new") {
            migrateSettingsIfNeeded.execute {}
        }
        shouldShowWhatsNew = checkWhatsNew.shouldShowWhatsNew()
        subscribe(Event.ALL_NOTIFICATIONS_READ, AllNotificationsReadHandler(this))
        subscribe(Event.NEW_NOTIFICATION_MESSAGE_RECEIVED, NewNotificationHandler(this))
        subscribe(Event.REPORT_READY, ReportReadyHandler(this))
        subscribe(Event.REPORT_SHOWN, ReportShownHandler(this))
        // A plain update keeps wasMessageShown, so the badge refreshes without the alert opening
        // again.
        subscribe(Event.CMS_MESSAGES_UPDATED) { checkMessages() }
        subscribe(Event.CMS_MESSAGES_REMOVED) { checkRemovedMessages() }
        // This update clears the guard first, so the next check may show the new-message alert
        // again.
        subscribe(Event.CMS_MESSAGES_UPDATED_FROM_AVL_EVENTS) {
            wasMessageShown = false
            checkMessages()
        }
        subscribe(Event.HIDE_ACCOUNT_EXPIRATION_BADGE, HideAccountExpirationBadgeHandler(this))
        subscribe(Event.SHOW_ACCOUNT_EXPIRATION_BADGE, ShowAccountExpirationBadgeHandler(this))
        subscribe(Event.SESSION_EXPIRED, SessionExpiredHandler(this))
        subscribe(Event.MENU_UPDATED, MenuUpdatedHandler(this))

        // The result sets or clears the expiration badge; a failed check leaves the badge as it
        // is.
        checkAccountExpiration.params(true).execute(CheckAccountExpirationResult(this))

        // Passes the device model to the root check; the result is ignored.
        ifDeviceRootedSendAnalyticsEvent.params(Build.MODEL)
                .execute(deviceModelAnalyticsResult)

        // Initial badge and alert state comes from these three loads; their results arrive through
        // the handlers below.
        checkMessages()
        checkUnreadNotifications()
        loadUnits()
    }

    override fun onViewAttached() {
        // Starts the wait measured against RATE_DIALOG_WAIT_TIME_MILLIS in onAnyTabClicked.
        viewAttachedTimeStamp = System.currentTimeMillis()
        if ("wialon_wialonHosting_whiteLabel_comExampleClient" == "wmcLocal") {
            getWialonLocalExpiredDate.execute(ViewAttachedExpiredDateResult(this))
        }

        if (shouldShowWhatsNew) {
            appNavigator.showWhatsNew()
            // Cleared so that a later onViewAttached in the same attach does not show the screen
            // again.
            shouldShowWhatsNew = false
        }

        // When the menu result arrives, it may also start the first-start notifications prompt.
        getBottomMenus()
    }

    override fun onAlertMessageOkClicked(messageId: Int) {
        // After marking the message read, the messages are queried again so the settings badge
        // updates, with no alert.
        setMessageRead.params(messageId).execute(AlertMessageOkResult(this))
    }

    override fun showLocalExpiredAlert(message: String) {
        // Its result posts the days left as a "Local_alert" analytics label, alongside the
        // server-name event below.
        getLocalExpirationInfo.execute(localExpirationInfoResult)

        analyticsPostEvent.params(
                AnalyticsEvent(
                        category = "Local_alert",
                        action = "server_name",
                        label = UrlSource.getMainApiUrl()
                )
        ).execute(localExpiredAnalyticsResult)

        appNavigator.showLocalExpiredAlert(message)
    }

    private fun loadUnits() {
        // Registers this method again as the base presenter's session-restored callback, so units
        // reload after every restore.
        setOnSessionRestored(::loadUnits)
        updateSessionItems.execute(updateSessionItemsResult)
    }

    private fun getBottomMenus() {
        getNavigationMenuItems.execute(BottomMenusResult(this))
    }

    private fun checkNotificationsDialog() {
        // Runs only from BottomMenusResult, and only while the notifications tab is enabled.
        isFirstStart.execute(NotificationsDialogResult(this))
    }

    override fun onReportsTabClicked() {
        // Clears the badge locally; nothing is stored.
        hideBadge(BadgeType.REPORTS)
    }

    override fun onShowAllClicked(messageId: Int) {
        // Same as the alert OK path, and the view also switches to the settings tab.
        setMessageRead.params(messageId).execute(ShowAllResult(this))
    }

    private fun checkRemovedMessages() {
        // Same query as checkMessages, but the result only updates the badge and never opens an
        // alert.
        getUserMessages.params(false).execute(RemovedMessagesResult(this))
    }

    override fun checkPushes(currentAppName: String, currentAppId: String, currentDevice: String) {
        // The app name, app id and device travel with the result, so whatever step
        // CheckPushesResult picks next uses the same identity.
        checkPushes.params(currentAppName, currentAppId, currentDevice)
                .execute(CheckPushesResult(this, currentAppName, currentAppId, currentDevice))
    }

    private fun updateToken(currentAppName: String, currentAppId: String, currentDevice: String) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                // A failed token fetch ends the chain silently, and no retry is scheduled.
                if (!task.isSuccessful) return

                updateFcmToken.setToken(task.result?.token)
                // With the token stored, the push status is checked again and the next step is
                // chosen from the new status.
                checkPushes(currentAppName, currentAppId, currentDevice)
            }
        })
    }

    override fun registerPushes(currentAppName: String, currentAppId: String, currentDevice: String) {
        registerPushes.params(currentAppName, currentAppId, currentDevice).execute()
    }

    override fun updatePushes(currentAppName: String, currentAppId: String, currentDevice: String) {
        updatePushes.params(currentAppName, currentAppId, currentDevice).execute()
    }

    private fun checkUnreadNotifications() {
        // Any unread count above zero shows the notifications badge; zero hides it.
        getUnreadNotifications.execute(UnreadNotificationsResult(this))
    }

    private fun checkMessages() {
        getUserMessages.params(false).execute(CheckMessagesResult(this))
    }

    private fun showBadge(badgeType: BadgeType) {
        badgesToShow += badgeType
        updateBadges()
    }

    private fun hideBadge(badgeType: BadgeType) {
        badgesToShow -= badgeType
        updateBadges()
    }

    private fun updateBadges() {
        // CMS messages and expiration both feed the single settings badge.
        val showCmsMessages = badgesToShow.contains(BadgeType.CMS_MESSAGES)
        val showExpiration = badgesToShow.contains(BadgeType.EXPIRATION)
        // Notifications and reports badges also need their feature flags. With {EXPIRATION,
        // REPORTS} in the set and reports disabled, only the settings badge shows.
        val showNotifications = (Features.isShowNotifications() || Features.isPushAvailable()) &&
                badgesToShow.contains(BadgeType.NOTIFICATIONS)
        val showReports = badgesToShow.contains(BadgeType.REPORTS) && Features.isShowReports()

        ifViewAttached(UpdateBadgesViewAction(showCmsMessages, showExpiration, showNotifications, showReports))
    }

    override fun startBackgroundAvailableEventsUpdate() {
        // Background polling runs every 240,000 ms; regular polling below runs every 10,000 ms.
        listenEvents.params(true, 240_000L).execute()
    }

    override fun startRegularAvailableEventsUpdate() {
        listenEvents.params(true, 10_000L).execute()
    }

    // Turns a boolean result into a show or hide, so each result handler either adds or removes
    // its badge.
    private fun setBadge(badgeType: BadgeType, shown: Boolean) = if (shown) showBadge(badgeType) else hideBadge(badgeType)

    private fun postEvent(category: String, action: String, label: String) =
            analyticsPostEvent.params(AnalyticsEvent(category, action, label)).execute {}

    private enum class BadgeType { CMS_MESSAGES, EXPIRATION, NOTIFICATIONS, REPORTS }

    // Every flag maps to an explicit show or hide call, so badges that are no longer wanted get
    // cleared as well as new ones drawn.
    private class UpdateBadgesViewAction(private val cmsMessages: Boolean, private val expiration: Boolean,
            private val notifications: Boolean, private val reports: Boolean) : ViewAction<RootContract.ContractView> {
        override fun run(view: RootContract.ContractView) {
            if (cmsMessages || expiration) view.showSettingsBadge() else view.hideSettingsBadge()
            if (notifications) view.showNotificationsBadge() else view.hideNotificationsBadge()
            if (reports) view.showReportsBadge() else view.hideReportsBadge()
        }
    }

    private val needsWorkViewAction = ViewAction<RootContract.ContractView> { it.showFeedbackDialog() }
    private val rateViewAction = ViewAction<RootContract.ContractView> { it.showSystemRateDialog() }
    private val anyTabViewAction = ViewAction<RootContract.ContractView> { it.showRateMeDialog() }

    // Shared no-op callback; every alias below throws away its interactor result, failures
    // included.
    private val ignored: (Any?) -> Unit = {}
    private val needsWorkAnalyticsResult = ignored
    private val rateLaterDateResult = ignored
    private val rateAnalyticsResult = ignored
    private val neverShowRateResult = ignored
    private val noThanksResult = ignored
    private val neverShowRateAfterFeedbackResult = ignored
    private val deviceModelAnalyticsResult = ignored
    private val localExpiredAnalyticsResult = ignored
    private val updateSessionItemsResult = ignored
    // On success the days left become the label, e.g. "14"; on failure nothing is posted.
    private val localExpirationInfoResult = Result<Int>(this) { postEvent("Local_alert", "days_left", "$it") }

    // Failures (the Exception side of Either) are dropped. Success runs onSuccess with the
    // presenter as receiver, so subclasses can call its private members.
    private open class Result<T>(private val p: RootPresenter, private val onSuccess: RootPresenter.(T) -> Unit) :
            (Either<Exception, T>) -> Unit {
        override fun invoke(result: Either<Exception, T>) = result.either({}, { p.onSuccess(it) })
    }

    // Binds an event action to the presenter in the same way, so private presenter members can be
    // reached from nested classes.
    private open class EventHandler(private val p: RootPresenter, private val action: RootPresenter.() -> Unit) : () -> Unit {
        override fun invoke() = p.action()
    }

    private class RateLaterCountResult(p: RootPresenter) :
            Result<Int>(p, { postEvent("Rate", "Like", "later" + if (it > 1) "($it)" else "") })

    // Inner class so it can capture the typed text; the label is the text, a space, then the
    // fetched feedback info.
    private inner class NeedsWorkFeedbackResult(text: String) :
            Result<String>(this@RootPresenter, { postEvent("Rate", "Feedback", "$text $it") })

    private class AllNotificationsReadHandler(p: RootPresenter) : EventHandler(p, { hideBadge(BadgeType.NOTIFICATIONS) })

    private class NewNotificationHandler(p: RootPresenter) : EventHandler(p, { showBadge(BadgeType.NOTIFICATIONS) })

    private class ReportReadyHandler(p: RootPresenter) : EventHandler(p, {
        showBadge(BadgeType.REPORTS)
        // The badge is updated even with no view attached; only the view callback depends on the
        // attachment.
        ifViewAttached { it.onReportReady() }
    })

    private class ReportShownHandler(p: RootPresenter) : EventHandler(p, { hideBadge(BadgeType.REPORTS) })

    private class HideAccountExpirationBadgeHandler(p: RootPresenter) : EventHandler(p, { hideBadge(BadgeType.EXPIRATION) })

    private class ShowAccountExpirationBadgeHandler(p: RootPresenter) : EventHandler(p, { showBadge(BadgeType.EXPIRATION) })

    // Session expiry runs the base presenter's sessionRestored, which reaches the callback that
    // loadUnits registered.
    private class SessionExpiredHandler(p: RootPresenter) : EventHandler(p, { sessionRestored() })

    private class MenuUpdatedHandler(p: RootPresenter) : EventHandler(p, { getBottomMenus() })

    private class CheckAccountExpirationResult(p: RootPresenter) : Result<Boolean>(p, { setBadge(BadgeType.EXPIRATION, it) })

    private class UnreadNotificationsResult(p: RootPresenter) : Result<Int>(p, { setBadge(BadgeType.NOTIFICATIONS, it > 0) })

    private class ViewAttachedExpiredDateResult(p: RootPresenter) :
            Result<String>(p, { date -> ifViewAttached { it.showLocalExpiredAlert(date) } })

    private class CheckMessagesResult(p: RootPresenter) : Result<List<UserMessage>>(p, { messages ->
        setBadge(BadgeType.CMS_MESSAGES, messages.isNotEmpty())
        if (messages.isNotEmpty() && !wasMessageShown) {
            // The alert shows the message with the highest id: for ids 3 and 7 it is 7, and
            // because there are two messages the multiple-messages variant is used.
            val newest = messages.maxBy { it.id }
            ifViewAttached {
                if (messages.size == 1) it.showSingleNewMessageAlert(newest) else it.showMultipleNewMessagesAlert(newest)
            }
            // Set even when no view is attached, so the alert is counted as shown until the guard
            // is reset.
            wasMessageShown = true
        }
    })

    private class RemovedMessagesResult(p: RootPresenter) :
            Result<List<UserMessage>>(p, { setBadge(BadgeType.CMS_MESSAGES, it.isNotEmpty()) })

    private class AlertMessageOkResult(p: RootPresenter) : Result<Unit>(p, { checkRemovedMessages() })

    private class ShowAllResult(p: RootPresenter) : Result<Unit>(p, {
        checkRemovedMessages()
        ifViewAttached { it.selectTab(NavigationMenuItemModel.SETTINGS) }
    })

    private class BottomMenusResult(p: RootPresenter) : Result<List<NavigationMenuItemModel>>(p, { items ->
        ifViewAttached { it.setMenu(items) }
        // The notifications prompt is checked only after the menu has been set and only while its
        // tab is enabled.
        if (notificationsTabEnabled.isEnabled()) checkNotificationsDialog()
    })

    private class NotificationsDialogResult(p: RootPresenter) : Result<Boolean>(p, { firstStart ->
        if (firstStart) {
            // On first start the view is asked to enable notifications, and the first-start flag
            // is then stored so the prompt does not come back.
            ifViewAttached { it.requestEnablingNotification() }
            setIsFirstStart.execute()
        }
    })

    private class CheckPushesResult(p: RootPresenter, appName: String, appId: String, device: String) :
            Result<CheckPushes.Status>(p, {
                // Each status leads to one step: fetch a token, register, update, ask the view
                // about duplication, or do nothing when already registered.
                when (it) {
                    CheckPushes.Status.NO_TOKEN -> updateToken(appName, appId, device)
                    CheckPushes.Status.NOT_REGISTERED -> registerPushes(appName, appId, device)
                    CheckPushes.Status.TOKEN_CHANGED -> updatePushes(appName, appId, device)
                    CheckPushes.Status.DUPLICATED -> ifViewAttached { view -> view.requestAvoidDuplication() }
                    CheckPushes.Status.REGISTERED -> Unit
                }
            })
}
