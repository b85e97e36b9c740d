/*
 * Two use cases read the same local/expiration reply, one returning its date string and the other
 * its days_left count. Each makes its own API call.
 */
package com.jalberix.wialon.domain.interactor.localexpiration

import com.jalberix.wialon.data.ApiClient
import com.jalberix.wialon.domain.interactor.UseCase

class GetWialonLocalExpiredDate(private val api: ApiClient) : UseCase<String>() {
    override fun run(): String = api.call("local/expiration").getString("date")
}

class GetLocalExpirationInfo(private val api: ApiClient) : UseCase<Int>() {
    override fun run() = api.call("local/expiration").getInt("days_left")
}
