/*
 * Shows or hides the soft keyboard through the activity's InputMethodManager. openKeyboard asks
 * for it on the given view with SHOW_IMPLICIT, and closeKeyboard hides it, with no flags, for the
 * window whose token is passed.
 */
package com.example.fourdliveresults.functions

import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Shows and hides the soft keyboard for a field of a screen. */
class EventKeyboard {

    fun openKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun closeKeyboard(activity: Activity, token: IBinder?) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(token, 0)
    }
}
