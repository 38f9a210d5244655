/*
 * Starts diagnosis mode by delegating entirely to runFullDiagnosis on the caller's coroutine.
 */
package com.example.mygps_rtk2

/**
 * 診断モード開始
 */
suspend fun MainActivity.startDiagnosis() {
    runFullDiagnosis() // 全工程テスト
}
