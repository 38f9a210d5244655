/*
 * Makes sure an RFCOMM serial link to the selected device is open: it reuses a connected socket,
 * otherwise it closes the old one, connects a new one, reads its input as text lines and starts
 * NMEA collection; any exception closes the link and returns false.
 */
package com.example.mygps_rtk2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import java.io.BufferedReader
import java.io.InputStreamReader

suspend fun MainActivity.checkBluetoothConnectionBody(): Boolean {
    if (selectedDevice == null) { log("장치 미선택"); return false }
    try {
        if (btSocket != null && btSocket!!.isConnected) return true
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // A missing connect permission ends the attempt only on API 31 and later; earlier
            // versions carry on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return false
        }
        closeBt()
        btSocket = selectedDevice?.createRfcommSocketToServiceRecord(SPP_UUID)
        btSocket?.connect()
        btReader = BufferedReader(InputStreamReader(btSocket!!.inputStream))
        startNmeaCollector()
        log("BT 연결 성공")
        return true
    } catch (e: Exception) {
        log("BT 실패: ${e.message}")
        closeBt()
        return false
    }
}
