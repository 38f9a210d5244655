package com.example.mygps_rtk2

// GGA 신호 모니터링 테스트
suspend fun MainActivity.runFullDiagnosisGga(): Boolean {
    // Returns the monitoring result for argument 10 unchanged.
    return monitorGgaSignalDetail(10)
}
