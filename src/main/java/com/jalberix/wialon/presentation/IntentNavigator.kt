/*
 * Builds and launches Android intents for the app's outward actions: sharing coordinate text,
 * offering a generated PDF to send or view, opening the documentation page or any URL, and
 * starting feedback. For report sharing, a file path becomes a FileProvider content URI, and the
 * private PDF builders turn one base intent carrying a read grant into a send intent plus per-app
 * view intents. Feedback picks its path by the running package name: two exact names go to
 * FaqActivity with a prebuilt body, and any other name opens a mailto chooser. Every call starts
 * activities through the Context given at construction.
 */
package com.jalberix.wialon.presentation

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.jalberix.faq.presenter.FaqActivity
import com.jalberix.wialon.R
import com.jalberix.wialon.data.UrlSource
import com.jalberix.wialon.presentation.support.showToast

import java.io.File
import java.util.Locale

class IntentNavigator(private val context: Context) {

    fun copyCoordinates(coordinates: String) {
        // Hands the coordinates to a share chooser as plain text; nothing is put on the clipboard
        // here.
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        sendIntent.putExtra(Intent.EXTRA_TEXT, coordinates)
        context.startActivity(Intent.createChooser(sendIntent,
                context.getString(R.string.popup_share_location)))
    }

    fun shareReportResult(filePath: String) {
        // The authority is the app's own package name, so the manifest's FileProvider must declare
        // that authority and cover the file's directory, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName, File(filePath))

        val intent = getSendPdfIntent(uri)

        val viewIntent = getViewPdfIntent(uri)

        val chooserIntent = Intent.createChooser(intent, "")

        val packageManager = context.packageManager ?: return

        // Each app able to view a PDF becomes an explicit labeled intent with its own label and
        // icon, so the chooser lists viewers next to the send targets.
        val resInfo = packageManager.queryIntentActivities(viewIntent, 0)
        val intentDataList = ArrayList<LabeledIntent>()
        for (resInfoItem in resInfo) {
            val packageName = resInfoItem.activityInfo.packageName
            // A fresh intent per entry is needed because each one gets its own component; reusing
            // one object would leave every entry pointing at the last app.
            val newIntent = getViewPdfIntent(uri)
            newIntent.component = ComponentName(packageName, resInfoItem.activityInfo.name)
            intentDataList.add(
                    LabeledIntent(newIntent, packageName, resInfoItem.loadLabel(packageManager),
                            resInfoItem.icon)
            )
        }
        val extraIntents = intentDataList.toTypedArray()
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
        // The chooser starts only if something resolves it; otherwise the method returns with no
        // message to the user.
        if (chooserIntent.resolveActivity(packageManager) != null) {
            context.startActivity(chooserIntent)
        }
    }

    private fun getSendPdfIntent(uri: Uri): Intent {
        val intent = getPDFIntent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        return intent
    }

    private fun getViewPdfIntent(uri: Uri): Intent {
        val intent = getPDFIntent()
        intent.action = Intent.ACTION_VIEW
        intent.data = uri
        return intent
    }

    private fun getPDFIntent(): Intent {
        val intent = Intent()
        intent.type = "application/pdf"
        // Both derived intents inherit this read grant, so the receiving app can open the content
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    private fun getDocumentationUrl(): String {
        // The resource is a format string filled with a language code; any language other than es
        // or ru falls back to en, e.g. a device set to German (de) gets the en page.
        val link = context.getString(R.string.feedback_url)
        val lang = Locale.getDefault().language
        return if (lang == "es" || lang == "ru") {
            String.format(link, lang)
        } else {
            String.format(link, "en")
        }
    }

    fun showFeedback(userName: String?) {
        val subject = context.getString(R.string.app_name) + " for Android"

        val url = getDocumentationUrl()

        var versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            "unknown version"
        }

        // If the lookup throws, packageName stays empty, which matches no branch below and sends
        // feedback down the mailto path.
        var packageName = ""
        try {
            packageName = context.packageName
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val body = StringBuilder("\n\n")
        var email: String? = null

        var emailSubject: String? = null

        // Only these two exact package names pick a branch, and each sets emailSubject; a non-null
        // subject is what routes the result to FaqActivity.
        when (packageName) {
            "com.jalberix.wialon_local_1504" -> {
                // Appends the full diagnostics, including user name and server API, and leaves
                // email null, so the constant address is used.
                prepareEmailStrings(body, versionName, packageName, userName)
                emailSubject = "$subject: $versionName"
            }
            "com.jalberix.wialon_client" -> {
                // This branch opens with a three-step reproduction template and behaviour prompts,
                // then repeats the device lines without user name or server API; address and
                // subject come from resources.
                body.append(context.getString(R.string.feedback_when_i_do_the_following))
                body.append("\n")
                body.append("1.\n")
                body.append("2.\n")
                body.append("3.\n\n")

                body.append(context.getString(R.string.feedback_app_behaves_like_this))
                body.append("\n\n")
                body.append(context.getString(R.string.feedback_expected_app_behaviour))
                body.append("\n\n")

                body.append("\n\nApplication - ")
                body.append(context.getString(R.string.app_name))
                body.append(" ")
                body.append(versionName)
                body.append(" ")
                body.append(context.packageName)
                body.append("\n\nAndroid version - ")
                body.append(Build.VERSION.RELEASE)
                body.append("(")
                body.append(Build.VERSION.SDK_INT)
                body.append(")")
                body.append("\n\nDevice - ")
                body.append(Build.MANUFACTURER)
                body.append(" ")
                body.append(Build.MODEL)
                body.append(" ")
                body.append(Build.DEVICE)

                email = context.getString(R.string.feedback_email)
                emailSubject = context.getString(R.string.feedback_app_name)
            }
        }
        if (emailSubject != null) {
            FaqActivity.startActivity(context, url, email ?: FEEDBACK_EMAIL_ADDRESS, emailSubject, body.toString())
        } else {
            // The fallback for any other package omits the server API lines; subject and body are
            // URI-encoded into the mailto link so spaces and newlines survive.
            prepareEmailStrings(body, versionName, packageName, userName, true)
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:" +
                    Uri.encode(FEEDBACK_EMAIL_ADDRESS) + "?subject=" +
                    Uri.encode("$subject: $versionName") + "&body=" +
                    Uri.encode(body.toString()))
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback)))
            } catch (e: ActivityNotFoundException) {
                showToast(context, context.getString(R.string.no_email_client_installed))
            }
        }
    }

    /**
     * Appends diagnostics to the caller's builder in place: app name, version, package, Android
     * release with SDK level, device, then the user name if given and, unless isWhitelabel, the
     * main API URL and version from UrlSource. A null versionName is written as the text null.
     */
    private fun prepareEmailStrings(bodyBuilder: StringBuilder,
                                    versionName: String?,
                                    packageName: String?,
                                    userName: String?,
                                    isWhitelabel: Boolean = false) {
        with(bodyBuilder) {
            append("\n\nApplication - ")
            append(context.getString(R.string.app_name))
            append(" ")
            append(versionName.toString())
            append(" ")
            append(packageName)
            append("\n\nAndroid version - ")
            append(Build.VERSION.RELEASE)
            append("(")
            append(Build.VERSION.SDK_INT)
            append(")")
            append("\n\nDevice - ")
            append(Build.MANUFACTURER)
            append(" ")
            append(Build.MODEL)
            append(" ")
            append(Build.DEVICE)
            if (userName != null) {
                append("\n\nUser name - ")
                append(userName)
            }
            if (!isWhitelabel) {
                append("\n\nServer API and version - ")
                append(UrlSource.getMainApiUrl())
                append("(")
                append(UrlSource.getAjaxVersion())
                append(")")
            }
            append("\n\n")
        }
    }

    fun openDocumentation() {
        try {
            val url = getDocumentationUrl()
            val documentationIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Any failure is printed and swallowed, so the user sees nothing when no app handles
            // the link.
            context.startActivity(documentationIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openUrl(url: String) {
        try {
            // Same print-and-swallow handling as openDocumentation, but for a URL supplied by the
            // caller.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The recipient for the mailto path, and for the FaqActivity path when no resource address
         * was set.
         */
        private const val FEEDBACK_EMAIL_ADDRESS = "support@feedback.example"
    }

}
