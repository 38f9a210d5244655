/*
 * Runs the NTRIP server check on a fixed caster and mount point, listening for 20 seconds.
 */
package com.example.mygps_rtk2

// NGII NTRIP 서버 테스트
suspend fun MainActivity.runFullDiagnosisNtripNgii(): Boolean {
    val host = "rts3.ngii.go.kr"
    val port = 2101
    val mount = "GVRS"
    val id = "NTRIP_USER"
    val pw = "NTRIP_PASSWORD"

    return checkNtripServerWithDetail(host, port, mount, id, pw, 20)
}
