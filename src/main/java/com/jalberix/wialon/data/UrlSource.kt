/*
 * Holds an API base address that setMainApiUrl can replace at runtime, plus fixed answers for the
 * ajax version and three feature switches, all of which return true.
 */
package com.jalberix.wialon.data

object UrlSource {
    private var mainApiUrl = "https://hosting.example.com"

    fun getMainApiUrl() = mainApiUrl

    fun setMainApiUrl(url: String) {
        mainApiUrl = url
    }

    fun getAjaxVersion() = "1.0"
}

object Features {
    fun isShowNotifications() = true
    fun isPushAvailable() = true
    fun isShowReports() = true
}
