/*
 * Builds the tab list in a fixed order. Monitoring and Settings are always included, Notifications
 * is added when NotificationsTabEnabled allows it, and Reports when the reports feature is on.
 * takeIf yields null for a disabled tab and listOfNotNull drops it. Each id is then paired with
 * its localized title.
 */
package com.jalberix.wialon.domain.interactor.menu

import android.content.Context
import com.jalberix.wialon.R
import com.jalberix.wialon.data.Features
import com.jalberix.wialon.domain.interactor.*
import com.jalberix.wialon.presentation.model.NavigationMenuItemModel

class GetNavigationMenuItems(private val context: Context, private val notificationsTabEnabled: NotificationsTabEnabled) :
        UseCase<List<NavigationMenuItemModel>>() {

    override fun run() = with(NavigationMenuItemModel) {
        listOfNotNull(MONITORING to R.string.tab_monitoring,
                (NOTIFICATIONS to R.string.tab_notifications).takeIf { notificationsTabEnabled.isEnabled() },
                (REPORTS to R.string.tab_reports).takeIf { Features.isShowReports() },
                SETTINGS to R.string.tab_settings)
    }.map { NavigationMenuItemModel(it.first, context.getString(it.second)) }
}
