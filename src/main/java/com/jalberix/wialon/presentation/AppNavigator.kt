package com.jalberix.wialon.presentation

import android.app.Activity
import android.app.AlertDialog
import com.jalberix.wialon.R

class AppNavigator(private val activity: Activity) {
    fun showWhatsNew() = show(activity.getString(R.string.whats_new), activity.getString(R.string.whats_new_text))

    fun showLocalExpiredAlert(message: String) = show(activity.getString(R.string.local_expired), message)

    private fun show(title: String, message: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
