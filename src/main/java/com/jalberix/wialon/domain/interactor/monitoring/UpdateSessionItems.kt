/*
 * Asks the server to refresh the session's units and returns the count field of the reply.
 */
package com.jalberix.wialon.domain.interactor.monitoring

import com.jalberix.wialon.data.ApiClient
import com.jalberix.wialon.domain.interactor.UseCase

class UpdateSessionItems(private val api: ApiClient) : UseCase<Int>() {
    override fun run() = api.call("units/update_session").getInt("count")
}
