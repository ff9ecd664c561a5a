/*
 * Builds a keyboard host on a 400×720 dp screen and draws the whole window, panel and keys
 * included, into an ARGB bitmap saved as target/keyboard.png. It then prints each panel view's
 * resource entry name with its text. NATIVE graphics mode is what makes Canvas drawing produce
 * real pixels.
 */
package helium314.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The keyboard's start (see README): LatinIME over a text field, talking to the stubs/ server;
 * saves what the screen shows to target/keyboard.png and prints the panel's texts.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class KeyboardStart {
    @Test
    fun start() {
        val host = KeyboardHost()
        val chrome = host.chrome
        // rootView climbs from the panel to the window's root, so the image includes the host's
        // text field too.
        val screen = chrome.root.rootView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/keyboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shown = listOf(chrome.chipLang, chrome.chipTone, chrome.btnUpdate, chrome.draftView,
            chrome.btnMic, chrome.btnPolish, chrome.btnInsert, chrome.btnReset)
        // A view with empty text prints its hint instead, or nothing when it has none.
        shown.forEach { println(resourceName(it) + ": " + it.text.ifEmpty { it.hint ?: "" }) }
        println("Screenshot: target/keyboard.png")
        host.close()
    }

    private fun resourceName(view: TextView) = view.resources.getResourceEntryName(view.id)
}
