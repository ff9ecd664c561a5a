/*
 * Handles a tap in a picker whose rows pair an input method with an optional subtype. A row for
 * this keyboard only changes its subtype, and any other row switches input method.
 */
package helium314.keyboard.voicely

import android.content.DialogInterface
import android.os.Build
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodSubtype
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.RichInputMethodManager

/** Click listener for the input method / subtype picker dialog: switches to
 *  the chosen subtype of this IME, or to the chosen other input method. */
class ImeSwitchListener(
    private val list: List<Pair<InputMethodInfo, InputMethodSubtype?>>,
    private val info: InputMethodInfo,
    private val ime: LatinIME,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
        // which must index list in the same order as the dialog's rows, or the wrong pair is
        // applied.
        val (target, subtype) = list[which]
        if (target == info) {
            ime.onCurrentInputMethodSubtypeChanged(subtype)
            return
        }
        if (subtype != null) {
            // From API 28 the service switches with a subtype itself; older releases go through
            // InputMethodManager with the window token and do nothing without a window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ime.switchInputMethod(target.id, subtype)
            } else {
                val w = ime.getWindow()?.getWindow()
                if (w != null) {
                    val token = w.getAttributes().token
                    RichInputMethodManager.getInstance().let { rimm ->
                        rimm.checkInitialized()
                        rimm.getInputMethodManager()
                            .setInputMethodAndSubtype(token, target.id, subtype)
                    }
                }
            }
        } else {
            // Without a subtype, switch to the method alone.
            ime.switchInputMethod(target.id)
        }
    }
}
