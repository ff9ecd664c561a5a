/*
 * A single shared wrapper around the system InputMethodManager. init stores that manager; before
 * init, getInputMethodManager throws a NullPointerException and checkInitialized throws an
 * IllegalStateException.
 */
package helium314.keyboard.latin

import android.content.Context
import android.view.inputmethod.InputMethodManager

class RichInputMethodManager private constructor() {
    private var mImm: InputMethodManager? = null

    fun checkInitialized() {
        checkNotNull(mImm) { "RichInputMethodManager is used before init" }
    }

    fun getInputMethodManager() = mImm!!

    companion object {
        private val sInstance = RichInputMethodManager()

        @JvmStatic
        fun getInstance() = sInstance

        @JvmStatic
        fun init(context: Context) {
            sInstance.mImm = context.getSystemService(InputMethodManager::class.java)
        }
    }
}
