/*
 * Pairs a tab id with its title; the constants are the tab ids.
 */
package com.jalberix.wialon.presentation.model

data class NavigationMenuItemModel(val id: Int, val title: String) {
    companion object {
        const val MONITORING = 0
        const val NOTIFICATIONS = 1
        const val REPORTS = 2
        const val SETTINGS = 3
    }
}
