/*
 * Checks two uses of NotNullVar. Built from the app's resources and English, it finds word
 * boundaries. Built from a count and a MoreSuggestionsView, it puts that panel inside a
 * MainKeyboardView and takes it out again on dismiss or cancel.
 */
package helium314.keyboard

import helium314.keyboard.keyboard.MainKeyboardView
import helium314.keyboard.latin.suggestions.MoreSuggestionsView
import java.util.Locale
import kotlin.properties.NotNullVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class NotNullVarRolesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wordBoundaries() {
        val words = NotNullVar(app.resources, Locale.ENGLISH)
        assertEquals(3, words.getEndOfWord("e.g. this", 0)) // the inner period keeps "e.g" whole
        assertEquals(3, words.getEndOfWord("end. next", 1))
        assertEquals(5, words.getEndOfWord("hello", 0))
        assertEquals(4, words.getBeginningOfNextWord("hi, there", 1))
        // After index 1 of "hi. " there are only a period and a space, so there is no next word
        // and -1 is expected.
        assertEquals(-1, words.getBeginningOfNextWord("hi. ", 1))
    }

    @Test
    fun morePanelIsShownOverTheKeysAndTakenAway() {
        val keys = MainKeyboardView(app, null)
        val panel = MoreSuggestionsView(app, keys)
        val controller = NotNullVar(6, panel)
        controller.onShowPopupKeysPanel(panel)
        assertSame(keys, panel.parent)
        controller.onDismissPopupKeysPanel()
        assertNull(panel.parent)
        // Showing the panel again after dismissal checks that cancel detaches it just as dismiss
        // does.
        controller.onShowPopupKeysPanel(panel)
        controller.onCancelPopupKeysPanel()
        assertNull(panel.parent)
    }
}
