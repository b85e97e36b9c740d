/*
 * Lists user messages from the server and marks one as read. GetUserMessages skips entries whose
 * read flag is true unless includeRead is set. An entry without the flag counts as unread, because
 * optBoolean defaults to false.
 */
package com.jalberix.wialon.domain.interactor.usermessages

import com.jalberix.wialon.data.ApiClient
import com.jalberix.wialon.domain.entities.UserMessage
import com.jalberix.wialon.domain.interactor.UseCase
import org.json.JSONObject

class GetUserMessages(private val api: ApiClient) : UseCase<List<UserMessage>>() {
    private var includeRead = false

    fun params(includeRead: Boolean) = apply { this.includeRead = includeRead }

    override fun run() = api.call("messages/list").getJSONArray("messages").let { list ->
        List(list.length()) { list.getJSONObject(it) }.filter { includeRead || !it.optBoolean("read") }
                .map { UserMessage(it.getInt("id"), it.getString("title"), it.getString("text")) }
    }
}

class SetMessageRead(private val api: ApiClient) : UseCase<Unit>() {
    private var id = 0

    fun params(id: Int) = apply { this.id = id }

    override fun run() {
        api.call("messages/set_read", JSONObject().put("id", id))
    }
}
