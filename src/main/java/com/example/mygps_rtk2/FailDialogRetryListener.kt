/*
 * Answers a suspended coroutine with the string "RETRY" when the dialog button carrying this
 * listener is clicked.
 */
package com.example.mygps_rtk2

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FailDialogRetryListener(private val cont: Continuation<String>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        cont.resume("RETRY")
    }
}
