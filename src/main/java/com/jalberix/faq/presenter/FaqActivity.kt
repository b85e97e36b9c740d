/*
 * Shows a help page in a WebView above a button that mails support. startActivity puts the page
 * address, e-mail address, subject and body into intent extras. onCreate reads them back: it loads
 * the address into the page and, when the button is tapped, builds a mailto link from the other
 * three.
 */
package com.jalberix.faq.presenter

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.*
import com.jalberix.wialon.R

class FaqActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extra = { name: String -> Uri.encode(intent.getStringExtra(name)) }
        val contact = Button(this)
        contact.setText(R.string.contact_support)
        contact.setOnClickListener {
            val mail = Uri.parse("mailto:${extra("email")}?subject=${extra("subject")}&body=${extra("body")}")
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, mail), getString(R.string.feedback)))
        }
        val page = WebView(this)
        page.loadUrl(intent.getStringExtra("url")!!)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(contact)
        layout.addView(page)
        setContentView(layout)
    }

    companion object {
        fun startActivity(context: Context, url: String, email: String, subject: String, body: String) =
                context.startActivity(Intent(context, FaqActivity::class.java).putExtra("url", url)
                        .putExtra("email", email).putExtra("subject", subject).putExtra("body", body))
    }
}
