/*
 * Builds a feedback label from the stored user name followed by the current API address in
 * parentheses, for example ann (address).
 */
package com.jalberix.wialon.domain.interactor.feedbackinfo

import android.content.SharedPreferences
import com.jalberix.wialon.data.*
import com.jalberix.wialon.domain.interactor.PrefsUseCase

class GetFeedbackInfo(prefs: SharedPreferences) :
        PrefsUseCase<String>(prefs, { "${getString(ApiClient.USER_NAME, "")} (${UrlSource.getMainApiUrl()})" })
