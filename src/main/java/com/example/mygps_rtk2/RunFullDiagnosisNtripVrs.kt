/*
 * Runs the NTRIP server check on a fixed caster and VRS mount point, listening for 20 seconds.
 */
package com.example.mygps_rtk2

// NGII VRS 서버 테스트
suspend fun MainActivity.runFullDiagnosisNtripVrs(): Boolean {
    val host = "rts2.ngii.go.kr"
    val port = 2101
    val mount = "VRS-RTCM32"
    val id = "NTRIP_USER"
    val pw = "NTRIP_PASSWORD"

    return checkNtripServerWithDetail(host, port, mount, id, pw, 20)
}
