/*
 * Sends API calls as form-encoded POSTs and parses each reply as JSON. When a reply carries error
 * code 1, call logs in again with the stored token, saves the new session id and user name,
 * publishes SESSION_EXPIRED and repeats the request once. post reads the session id from
 * preferences on every send, so the repeated request uses the new id.
 */
package com.jalberix.wialon.data

import android.content.SharedPreferences
import com.jalberix.wialon.domain.event.*
import org.json.JSONObject
import java.io.IOException
import java.net.*

class ApiClient(private val prefs: SharedPreferences, private val bus: EventBus) {

    fun call(svc: String, params: JSONObject = JSONObject()): JSONObject {
        var answer = post(svc, params)
        if (answer.optInt("error") == 1) {
            val login = post("token/login", JSONObject().put("token", prefs.getString(TOKEN, "")))
            prefs.edit().putString(SESSION_ID, login.getString("eid")).putString(USER_NAME, login.getString("user")).commit()
            bus.publish(Event.SESSION_EXPIRED)
            answer = post(svc, params)
        }
        // Any reply that still holds an error key, from the first try or from the retry, becomes
        // an IOException that carries the service name and the reply.
        if (answer.has("error")) throw IOException("$svc: $answer")
        return answer
    }

    private fun post(svc: String, params: JSONObject): JSONObject {
        val connection = URL(UrlSource.getMainApiUrl() + "/ajax.html").openConnection()
        connection.doOutput = true
        val body = mapOf("svc" to svc, "params" to params.toString(), "sid" to prefs.getString(SESSION_ID, ""))
                .entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    companion object {
        const val SESSION_ID = "session_id"
        const val TOKEN = "token"
        const val USER_NAME = "user_name"
    }
}
