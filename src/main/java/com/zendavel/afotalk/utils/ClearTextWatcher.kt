/*
 * Forwards each edit of a focused ClearEditText back to it, toggling the clear icon for non-empty
 * text and reporting emptiness and length to any registered listeners.
 */
package com.zendavel.afotalk.utils

import android.text.Editable
import android.text.TextWatcher

class ClearTextWatcher(private val editText: ClearEditText) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        // Changes that arrive while the field lacks focus are ignored entirely.
        if (editText.isFocused) {
            editText.setClearIconVisibleFromWatcher(charSequence!!.isNotEmpty())
            editText.isEmptyListenerFromWatcher?.invoke(charSequence.isEmpty())
            editText.textLengthListenerFromWatcher?.invoke(charSequence.length)
        }
    }

    override fun afterTextChanged(editable: Editable?) {

    }
}
