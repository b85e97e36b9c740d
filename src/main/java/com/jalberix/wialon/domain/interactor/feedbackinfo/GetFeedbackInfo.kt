package com.jalberix.wialon.domain.interactor.feedbackinfo

import android.content.SharedPreferences
import com.jalberix.wialon.data.ApiClient
import com.jalberix.wialon.data.UrlSource
import com.jalberix.wialon.domain.interactor.UseCase

class GetFeedbackInfo(private val prefs: SharedPreferences) : UseCase<String>() {
    override fun run() = "${prefs.getString(ApiClient.USER_NAME, "")} (${UrlSource.getMainApiUrl()})"
}
