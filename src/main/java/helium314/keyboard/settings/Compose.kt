/*
 * Helpers for the settings' Compose UI: Text forwards to Material3, and pickerItem gives the
 * per-row content that a lazy list calls with each index.
 */
package helium314.keyboard.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Material3's Text under a name the Java settings code can call. */
@Composable
fun Text(text: String) = androidx.compose.material3.Text(text)

/** A multi-choice list's row at an index: content draws the item, a tap adds it to selected or
 *  takes it out, and a selected row is tinted. */
fun pickerItem(items: List<Any?>, selected: MutableState<List<Any?>>, content: (Any?, Composer, Int) -> Unit):
    @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val isSelected = item in selected.value
    Box(Modifier.fillMaxWidth()
        .background(if (isSelected) Color(0xFF9AE66E) else Color.Transparent)
        .clickable { selected.value = if (isSelected) selected.value - item else selected.value + item }) {
        // content is called directly with the item and the current composer. A tap assigns a new
        // list to selected, dropping or adding the item according to the row's state when it was
        // composed, and that assignment recomposes whatever reads the state.
        content(item, currentComposer, 0)
    }
}
