package helium314.keyboard

import android.view.ViewGroup
import helium314.keyboard.keyboard.MainKeyboardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import helium314.keyboard.AppTestRunner

@RunWith(AppTestRunner::class)
class KeyboardTest {
    private val host = KeyboardHost()

    @After
    fun close() = host.close()

    @Test
    fun startShowsPanelAboveKeys() {
        val root = host.chrome.root
        assertTrue(root.getChildAt(root.childCount - 1) is MainKeyboardView)
        assertEquals("EN", host.chrome.chipLang.text.toString())
        assertEquals("v0.5.0", host.chrome.btnUpdate.text.toString())
    }

    @Test
    fun keysGoToTheField() {
        host.type("hi x")
        host.key("⌫")
        host.key("⏎")
        assertEquals("hi \n", host.field.text.toString())
    }
}
