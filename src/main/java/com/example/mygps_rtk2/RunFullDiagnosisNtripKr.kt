/*
 * Checks one fixed NTRIP caster, mount point and login for 20 seconds and returns the result.
 */
package com.example.mygps_rtk2

// KR NTRIP 서버 테스트
suspend fun MainActivity.runFullDiagnosisNtripKr(): Boolean {
    val host = "kr.icecors.com"
    val port = 8686
    val mount = "GWACHEON"
    val id = "NTRIP_USER"
    val pw = "NTRIP_PASSWORD"

    return checkNtripServerWithDetail(host, port, mount, id, pw, 20)
}
