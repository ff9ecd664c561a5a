/*
 * Checks the keyboard inside a fresh KeyboardHost for each test: the panel layout, keys reaching
 * the field, the draft taking over the keys, reset, and the input method picker.
 */
package helium314.keyboard

import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodSubtype
import helium314.keyboard.keyboard.MainKeyboardView
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.voicely.ImeSwitchListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class KeyboardTest {
    private val host = KeyboardHost()
    private val chrome get() = host.chrome

    @After
    fun close() = host.close()

    @Test
    fun startShowsPanelAboveKeys() {
        val root = chrome.root
        // The key view must be the root's last child, which puts every other panel view above the
        // keys.
        assertTrue(root.getChildAt(root.childCount - 1) is MainKeyboardView)
        assertEquals("EN", chrome.chipLang.text.toString())
        // With the server reporting the default 0.5.0, the update button is expected to show the
        // plain version, without the ↻ mark that PanelTest sees for a newer one.
        assertEquals("v0.5.0", chrome.btnUpdate.text.toString())
    }

    @Test
    fun keysGoToTheField() {
        host.type("hi x")
        host.key("⌫")
        host.key("⏎")
        assertEquals("hi \n", host.field.text.toString())
    }

    @Test
    fun focusedDraftTakesTheKeys() {
        host.type("x")
        chrome.draftView.performClick()
        // Tapping the draft focuses it. After that the key view is expected to be in
        // forced-gesture mode, and keys edit the draft instead of the field.
        assertTrue(host.ime.mKeyboardSwitcher.mKeyboardView!!.gestureForced)
        host.type("ab")
        chrome.onTypedCodePoint(0x1F600) // two UTF-16 units, removed by one backspace
        repeat(2) { host.key("⌫") }
        // The draft holds "ab" plus one two-unit code point. The first ⌫ removes that whole code
        // point and the second removes b, leaving "a" followed by the ▎ mark shown in the view.
        assertEquals("a▎", chrome.draftView.text.toString())
        repeat(2) { host.key("⌫") } // the second one meets an empty draft and is swallowed
        assertEquals("", chrome.draftText)
        assertEquals("x", host.field.text.toString())
    }

    @Test
    fun resetClearsTheDraft() {
        chrome.draftView.performClick()
        host.type("ab")
        chrome.btnReset.performClick()
        assertEquals("", chrome.draftView.text.toString())
        assertFalse(chrome.draftFocused)
        assertFalse(host.ime.mKeyboardSwitcher.mKeyboardView!!.gestureForced)
    }

    @Test
    fun pickerSwitchesSubtypeOrInputMethod() {
        val own = InputMethodInfo(host.app.packageName, LatinIME::class.java.name, "Voicely", null)
        val other = InputMethodInfo("com.example.other", "com.example.other.Ime", "Other", null)
        val french = InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("fr_FR").build()
        val rows = listOf(own to french, other to null)
        val dialog = chrome.imeDialogBuilder()!!.create()
        ShadowLog.clear()
        // Row 0 belongs to this input method, so it should only change the subtype and log nothing
        // under the privileged-operations tag. Row 1 is another input method, which must go
        // through that system switch.
        ImeSwitchListener(rows, own, host.ime).onClick(dialog, 0)
        assertEquals(french, host.ime.currentSubtype)
        assertTrue(ShadowLog.getLogsForTag(SYSTEM_SWITCH).isEmpty())
        ImeSwitchListener(rows, own, host.ime).onClick(dialog, 1)
        // The switch goes to the system's privileged operations, which the host here lacks.
        assertEquals(1, ShadowLog.getLogsForTag(SYSTEM_SWITCH).size)
    }

    private companion object {
        const val SYSTEM_SWITCH = "InputMethodPrivilegedOperations"
    }
}
