// Stand-in for the tracking server: answers ApiClient's calls on 127.0.0.1 from one JSON state and records posts in it.
package com.jalberix.wialon.stub

import com.sun.net.httpserver.HttpServer
import org.json.*
import java.net.*
import java.util.UUID

class TrackingServer(val state: JSONObject) {
    val sessions = mutableSetOf<String>()
    val calls = mutableListOf<String>()
    private val events = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/ajax.html") { exchange ->
            val form = exchange.requestBody.reader().readText().split('&')
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bytes = synchronized(this) { answer(form["svc"]!!, JSONObject(form["params"]!!), form["sid"]) }
                    .toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    fun addMessage(title: String, text: String) = synchronized(this) {
        list("messages").put(JSONObject().put("id", list("messages").length() + 1).put("title", title).put("text", text))
        events += "messages"
    }

    fun addNotification() = synchronized(this) {
        state.put("unread_notifications", state.getInt("unread_notifications") + 1)
        events += "notification"
    }

    private fun list(key: String) = state.optJSONArray(key) ?: JSONArray().also { state.put(key, it) }

    private fun find(key: String, params: JSONObject, vararg keys: String) = list(key).let { all ->
        List(all.length()) { all.getJSONObject(it) }.first { item -> keys.all { item[it] == params[it] } }
    }

    private fun answer(svc: String, params: JSONObject, sid: String?): JSONObject {
        calls += svc
        val ok = JSONObject()
        if (svc == "token/login") {
            if (params["token"] != state["token"]) return ok.put("error", 8)
            val id = UUID.randomUUID().toString()
            sessions += id
            return ok.put("eid", id).put("user", state["user"])
        }
        if (sid !in sessions) return ok.put("error", 1)
        when (svc) {
            "units/update_session" -> ok.put("count", list("units").length()).also { state.put("session_units", list("units")) }
            "account/expiration" -> ok.put("days_left", state["days_left"])
            "notifications/unread" -> ok.put("count", state["unread_notifications"])
            "messages/list" -> ok.put("messages", list("messages"))
            "messages/set_read" -> find("messages", params, "id").put("read", true)
            "analytics/post" -> list("analytics").put(params)
            "push/list" -> ok.put("pushes", list("pushes"))
            "push/register" -> list("pushes").put(params)
            "push/update" -> find("pushes", params, "app_id", "device").put("token", params["token"])
            "local/expiration" -> return state.getJSONObject("local_expiration")
            "events" -> ok.put("events", JSONArray(events)).also { events.clear() }
        }
        return ok
    }
}
