/*
 * Taps rows of the SettingsExample composition by running each text node's OnClick semantics
 * action. It checks that the picker's selection keeps tap order and that a second tap removes an
 * entry.
 */
package helium314.keyboard

import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SettingsComposablesTest {
    private val example = SettingsExample()

    private fun tap(label: String) =
        example.shown().first { example.text(it) == label }.config[SemanticsActions.OnClick].action!!.invoke()

    @Test
    fun preferenceShowsItsStringAndPickerRowsToggleSelection() {
        assertEquals(listOf("Voicely", "Mon", "Tue", "Wed"), example.shown().map(example::text))
        tap("Tue")
        tap("Mon")
        assertEquals(listOf("Tue", "Mon"), example.selected.value)
        tap("Tue")
        assertEquals(listOf("Mon"), example.selected.value)
    }
}
