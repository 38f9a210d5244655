/*
 * Reads receiver lines while the Bluetooth socket reports connected, waiting 10 ms whenever no
 * data is ready. Lines starting with "$" go to the UI on the main thread and may be logged. GGA
 * lines also record time and fix quality and are forwarded with CRLF to the NTRIP stream. Any
 * exception ends collection silently.
 */
package com.example.mygps_rtk2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * NMEAを受信するコルーチン
 */
suspend fun MainActivity.collectNmea() {
    try {
        while (btSocket?.isConnected == true) {
            // データが読み込み可能かチェック
            if (btReader?.ready() == true) {
                // A null line means the stream ended, so the loop stops.
                val line = btReader?.readLine() ?: break
                if (line.startsWith("$")) {
                    // UI更新
                    withContext(Dispatchers.Main) {
                        updateNmeaUi(line)
                    }

                    // RAWログ出力
                    if (isLoggingNmeaRaw) {
                        log("NMEA: $line")
                    }

                    // GGA送信（lastGgaTime 更新を含む）
                    if (line.contains("GGA")) {
                        lastGgaTime = System.currentTimeMillis()
                        // GGA field 6 is fix quality, e.g. "...,E,4,..." gives 4; a missing or
                        // non-numeric field gives 0.
                        lastGgaQuality = line.split(",").getOrNull(6)?.toIntOrNull() ?: 0
                        ntripOutputStream?.let {
                            try {
                                it.write((line + "\r\n").toByteArray())
                                it.flush()
                            } catch (e: Exception) {
                                // 無視
                            }
                        }
                    }
                }
            }else {
                // データがない間は少し待つ
                delay(10)
            }
        }
    } catch (e: Exception) {}
}
