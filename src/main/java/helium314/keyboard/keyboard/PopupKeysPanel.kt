/*
 * A panel supplies the view to lay over the keyboard; a Controller shows, dismisses or cancels it
 * and sets its gravity.
 */
package helium314.keyboard.keyboard

import android.view.View

/** A panel shown over the main keyboard view. */
interface PopupKeysPanel {
    val containerView: View

    interface Controller {
        fun onShowPopupKeysPanel(controller: PopupKeysPanel)
        fun onDismissPopupKeysPanel()
        fun onCancelPopupKeysPanel()
        fun setLayoutGravity(gravity: Int)
    }
}
