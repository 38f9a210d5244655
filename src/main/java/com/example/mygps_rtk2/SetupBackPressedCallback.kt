/*
 * Handles the back action, enabled from construction: an open settings layout is saved and swapped
 * back to the main layout, otherwise exit confirmation is shown.
 */
package com.example.mygps_rtk2

import android.view.View
import androidx.activity.OnBackPressedCallback

/**
 *   設定画面から戻れるように
 */
internal class SetupBackPressedCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Only VISIBLE counts; INVISIBLE or GONE settings fall through to exit confirmation.
        if (activity.layoutSettings.visibility == View.VISIBLE) {
            // 設定画面を保存して閉じる
            activity.saveSettings()
            activity.layoutSettings.visibility = View.GONE
            activity.layoutMain.visibility = View.VISIBLE
        } else {
            // メイン画面なら終了確認を出す
            activity.confirmAndExit()
        }
    }
}
