/*
 * Declares both sides of a Mosby MVP pair and holds no logic. ContractView lists what a presenter
 * can ask the screen to show or change. Presenter lists the user actions and background triggers
 * that the view reports back. Because Presenter extends MvpPresenter typed to ContractView,
 * Mosby's attachView and detachView bind the two together.
 */
package com.jalberix.wialon.presentation.root

import com.jalberix.wialon.domain.entities.UserMessage
import com.jalberix.wialon.presentation.BaseMvpView
import com.jalberix.wialon.presentation.model.NavigationMenuItemModel
import com.hannesdorfmann.mosby3.mvp.MvpPresenter

interface RootContract {

    /**
     * Extends BaseMvpView, so an implementation must also meet that interface's members. Each of
     * the three badges has a matching show and hide pair.
     */
    interface ContractView : BaseMvpView {
        fun setMenu(items: List<NavigationMenuItemModel>)
        fun hideSettingsBadge()
        fun hideNotificationsBadge()
        fun hideReportsBadge()
        fun showSettingsBadge()
        fun showNotificationsBadge()
        fun showReportsBadge()
        fun selectTab(tab: Int)
        fun onReportReady()
        fun showSurveyDialog()
        fun showFeedbackDialog()
        fun showRateMeDialog()
        fun showSystemRateDialog()
        fun showLocalExpiredAlert(dateOfExpiration: String)
        fun requestEnablingNotification()
        fun requestAvoidDuplication()
        fun showNotificationsScreen(notificationName: String?)
        fun showSingleNewMessageAlert(userMessage: UserMessage)
        fun showMultipleNewMessagesAlert(userMessage: UserMessage)
    }

    /**
     * Mosby never calls onViewAttached on its own, so whatever holds the presenter must call it.
     */
    interface Presenter : MvpPresenter<ContractView> {
        fun onViewAttached()
        fun onAnyTabClicked()
        fun onReportsTabClicked()
        fun onSurveyLaterClicked()
        fun onSurveyOkClicked(url: String)
        fun onSurveyNoClicked()
        fun onRateClicked()
        fun onRateLaterClicked()
        fun onNoThanksClicked()
        fun onNeedsWorkClicked()
        fun onNeedsWorkSubmitted(text: String)
        fun startRegularAvailableEventsUpdate()
        fun startBackgroundAvailableEventsUpdate()
        fun showLocalExpiredAlert(message: String)
        /**
         * All three push methods take the same app name, app id and device triple.
         */
        fun registerPushes(currentAppName: String, currentAppId: String, currentDevice: String)
        fun updatePushes(currentAppName: String, currentAppId: String, currentDevice: String)
        fun checkPushes(currentAppName: String, currentAppId: String, currentDevice: String)
        fun onAlertMessageOkClicked(messageId: Int)
        fun onShowAllClicked(messageId: Int)
    }
}
