/*
 * The panel is its own container view, so the main keyboard view adds this view itself, and
 * dismissPopupKeysPanel asks that same main view to remove it.
 */
package helium314.keyboard.latin.suggestions

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import helium314.keyboard.keyboard.MainKeyboardView
import helium314.keyboard.keyboard.PopupKeysPanel

/** The panel of further suggestions, shown over the main keyboard view. */
class MoreSuggestionsView(context: Context, private val mainKeyboardView: MainKeyboardView) :
    LinearLayout(context), PopupKeysPanel {
    override val containerView: View get() = this

    fun getMainKeyboardView() = mainKeyboardView

    fun dismissPopupKeysPanel() = mainKeyboardView.onDismissPopupKeysPanel()
}
