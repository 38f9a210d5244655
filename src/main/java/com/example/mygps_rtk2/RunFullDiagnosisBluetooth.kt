package com.example.mygps_rtk2

// 블루투스 연결 테스트
suspend fun MainActivity.runFullDiagnosisBluetooth(): Boolean {
    // The connection check's result is this step's pass or fail.
    return checkBluetoothConnection()
}
