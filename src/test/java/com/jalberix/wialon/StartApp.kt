/*
 * Boots the app under Robolectric with native rendering against a stub server seeded from a JSON
 * state, prints tab badges, the latest dialog and the server state, then paints the screen and
 * that dialog into target/root.png.
 */
package com.jalberix.wialon

import android.graphics.*
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The state file path comes from the system property state, or else the stubs default,
        // relative to the working directory.
        val server = startServer(JSONObject(File(System.getProperty("state") ?: "stubs/server/state.json").readText()))
        val screen = startRoot().get().apply { println("Tabs: ${badges()}") }.window.decorView
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("Dialog: ${dialogs().last()}: ${shadowOf(dialog).message}\nServer: ${server.state.toString(2)}")
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { screen.draw(this) }
        // Places the dialog a third of the way down the screen instead of at the canvas origin.
        canvas.translate(0f, screen.height / 3f)
        dialog.window!!.decorView.draw(canvas)
        File("target/root.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
