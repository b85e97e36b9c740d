/*
 * Keeps this device's push registration in step with the server. UpdateFcmToken stores the token
 * under fcm_token. params on the push use cases builds one request object from the app name, app
 * id, device and that stored token. CheckPushes compares this object with the server list, and
 * RegisterPushes or UpdatePushes send it; params must be called before run.
 */
package com.jalberix.wialon.domain.interactor.notifications

import android.content.SharedPreferences
import com.jalberix.wialon.data.ApiClient
import com.jalberix.wialon.domain.interactor.UseCase
import org.json.JSONObject

class UpdateFcmToken(private val prefs: SharedPreferences) {
    fun setToken(token: String?) = prefs.edit().putString("fcm_token", token).commit()
}

abstract class PushUseCase<T>(protected val api: ApiClient, private val prefs: SharedPreferences) : UseCase<T>() {
    protected lateinit var push: JSONObject

    fun params(appName: String, appId: String, device: String) = apply {
        push = JSONObject().put("app_name", appName).put("app_id", appId).put("device", device)
                .put("token", prefs.getString("fcm_token", null))
    }
}

class CheckPushes(api: ApiClient, prefs: SharedPreferences) : PushUseCase<CheckPushes.Status>(api, prefs) {
    enum class Status { NO_TOKEN, DUPLICATED, NOT_REGISTERED, TOKEN_CHANGED, REGISTERED }

    override fun run(): Status {
        if (!push.has("token")) return Status.NO_TOKEN
        val list = api.call("push/list").getJSONArray("pushes")
        val pushes = List(list.length()) { list.getJSONObject(it) }
        fun JSONObject.same(key: String) = getString(key) == push.getString(key)
        // Checks run in this order. Another app name on this device gives DUPLICATED. No entry
        // with this app id and device gives NOT_REGISTERED. Otherwise a different token gives
        // TOKEN_CHANGED.
        if (pushes.any { it.same("device") && !it.same("app_name") }) return Status.DUPLICATED
        val registered = pushes.find { it.same("app_id") && it.same("device") } ?: return Status.NOT_REGISTERED
        return if (registered.same("token")) Status.REGISTERED else Status.TOKEN_CHANGED
    }
}

class RegisterPushes(api: ApiClient, prefs: SharedPreferences) : PushUseCase<Unit>(api, prefs) {
    override fun run() {
        api.call("push/register", push)
    }
}

class UpdatePushes(api: ApiClient, prefs: SharedPreferences) : PushUseCase<Unit>(api, prefs) {
    override fun run() {
        api.call("push/update", push)
    }
}

class GetUnreadNotifications(private val api: ApiClient) : UseCase<Int>() {
    override fun run() = api.call("notifications/unread").getInt("count")
}
