/*
 * Shows simple alerts over the given activity, either the what's new text or a local expiry
 * message. Each has an OK button that only closes it.
 */
package com.jalberix.wialon.presentation

import android.app.*
import com.jalberix.wialon.R

class AppNavigator(private val activity: Activity) {
    fun showWhatsNew() = show(R.string.whats_new, activity.getString(R.string.whats_new_text))

    fun showLocalExpiredAlert(message: String) = show(R.string.local_expired, message)

    private fun show(title: Int, message: String) =
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}
