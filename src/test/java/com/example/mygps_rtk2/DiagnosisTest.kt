/*
 * Runs MainActivity's five-step diagnosis under Robolectric against a local NtripCaster on port
 * 2101 and a paired GpsReceiverStub that streams NMEA. setUp opens the caster, grants permissions
 * and pairs the receiver before any test starts the activity. Each test then passes the activity's
 * btSocket to serve, so NMEA flows once the app connects, and drives the main looper with
 * idleUntil while it checks step texts, the log and the byte and GGA counters. Suspending checks
 * are called through call. tearDown closes the caster so the next setUp can bind port 2101 again.
 */
package com.example.mygps_rtk2

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import gps.GpsReceiverStub
import java.io.File
import kotlinx.coroutines.launch
import ntrip.NtripCaster
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosisTest {
    private lateinit var caster: NtripCaster
    private lateinit var receiver: GpsReceiverStub

    @Before
    fun setUp() {
        // The user and password must match what the tests send: the call with password "wrong"
        // fails only because its Basic credentials differ from these.
        caster = NtripCaster(2101, "NTRIP_USER", "NTRIP_PASSWORD", NtripCaster.defaultMounts())
        grantAll()
        // With a 200 ms period a GGA arrives five times a second instead of once, which keeps the
        // fixed-duration waits below short.
        receiver = GpsReceiverStub(periodMs = 200).pair(adapter())
    }

    @After
    fun tearDown() {
        receiver.stop()
        caster.close()
    }

    /**
     * Maps a 1-based step number to its status view, so step(3) reads tvStep3Status; any n outside
     * 1..5 throws ArrayIndexOutOfBoundsException.
     */
    private fun MainActivity.step(n: Int) = text(intArrayOf(R.id.tvStep1Status, R.id.tvStep2Status, R.id.tvStep3Status, R.id.tvStep4Status, R.id.tvStep5Status)[n - 1])

    private fun MainActivity.log() = text(R.id.tvLog)

    /** Runs a public suspending call from the main thread while the looper is driven, as the app would. */
    private fun <T> MainActivity.call(timeoutMs: Long = 30000, block: suspend MainActivity.() -> T): T? {
        var result: T? = null
        // lifecycleScope runs the block on the main thread, so it only makes progress while
        // idleUntil pumps the looper.
        lifecycleScope.launch { result = block() }
        // The only completion signal is a non-null result, so a block that returns null cannot be
        // told from one that times out: both wait the full timeout and give null.
        idleUntil(timeoutMs) { result != null }
        return result
    }

    @Test
    fun startButtonRunsStepsThenStops() {
        // The preferences are written before startApp so the new activity restores the device and
        // NTRIP settings when it is created, as the restore test in MainActivityTest also shows
        // for the device.
        RuntimeEnvironment.getApplication().getSharedPreferences("NtripCheckPrefs", Context.MODE_PRIVATE).edit()
            .putString("last_device_addr", receiver.device.address).putString("ntrip_mount", "GWACHEON")
            .putString("ntrip_user", "NTRIP_USER").putString("ntrip_pass", "NTRIP_PASSWORD").commit()
        val activity = startApp()
        // serve polls btSocket every 20 ms on its own thread and starts feeding NMEA only once
        // that socket reports connected.
        receiver.serve { activity.btSocket }
        activity.click(R.id.btnStartCheck)
        assertTrue(idleUntil { activity.step(1) == "정상 (OK)" })
        assertTrue(activity.log().contains("BT 연결 성공"))
        // The quality and the accuracy values below come from the receiver's NMEA file, so they
        // change if that file changes.
        assertTrue(idleUntil { activity.text(R.id.tvDiagQuality) == "RTK Fixed" })
        assertEquals("0.010m", activity.text(R.id.tvDiagHoriz))
        assertEquals("0.019m", activity.text(R.id.tvDiagVert))

        // idleUntil counts real time, so step 2 has up to 62 s of wall clock to reach OK.
        assertTrue(idleUntil(62000) { activity.step(2) == "정상 (OK)" })
        // The wait is for step 3 to leave both in-progress texts; the assertEquals that follows
        // then reports the actual text on failure instead of a bare timeout.
        assertTrue(idleUntil(10000) { activity.step(3) != "체크중..." && activity.step(3) != "대기중" })
        assertEquals("정상 (OK)", activity.step(3))
        // The caster received GGA from the app, and the receiver got more bytes than the 16-byte
        // ICY reply alone could account for, so caster data reached the receiver.
        assertTrue(caster.ggaCount() > 0)
        assertTrue(receiver.bytesReceived > "ICY 200 OK\r\n\r\n".length)
        assertEquals("체크중...", activity.step(4))

        // A second press of the same button stops the run and disconnects.
        activity.click(R.id.btnStartCheck)
        assertEquals("진단 시작 / 종료", activity.text(R.id.btnStartCheck))
        assertEquals("상태: 진단 대기 중", activity.text(R.id.tvStatusMain))
        assertTrue(activity.log().contains("--- 블루투스 연결 해제 및 진단 중단 ---"))
        assertNull(activity.btSocket)
    }

    @Test
    fun failedStepAsksRetryOrNext() {
        val activity = startApp()
        // No device is in the preferences or selected, so step 1 fails at once.
        activity.click(R.id.btnStartCheck)
        assertTrue(idleUntil { activity.step(1) == "오류 (FAIL)" })
        assertTrue(activity.log().contains("장치 미선택"))
        val first = latestDialog()
        assertEquals("진단 실패", first.title())
        // The negative button retries step 1; it fails again and raises a new dialog, which is why
        // the wait below also requires a dialog other than first.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(idleUntil { activity.log().contains("1단계 재시도 중...") && latestDialog() !== first })
        // The positive button skips to the next step, which moves step 2 to checking.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { activity.step(2) == "체크중..." })
        // Stops the run so the step 2 check does not go on past the test.
        activity.click(R.id.btnStartCheck)
    }

    @Test
    fun casterErrorsFailTheNtripCheck() {
        val activity = startApp()
        // These checks are called directly rather than through the start button, so the running
        // flag is set by hand first.
        activity.isDiagnosisRunning = true
        // With password "wrong" the Base64 credentials differ from the caster's, so it answers 401
        // Unauthorized.
        assertEquals(false, activity.call { checkNtripServerWithDetail("", 2101, "GWACHEON", "NTRIP_USER", "wrong", 2) })
        // A success reply with no RTCM after it (a VRS mount before any GGA), and a source table, fail.
        assertEquals(false, activity.call { checkNtripServerWithDetail("", 2101, "VRS-RTCM32", "NTRIP_USER", "NTRIP_PASSWORD", 2) })
        assertEquals(false, activity.call { checkNtripServerWithDetail("", 2101, "", "NTRIP_USER", "NTRIP_PASSWORD", 2) })
        // Once the server socket is closed new connections are refused, so the next check fails to
        // connect and the test expects the server error in the log.
        caster.close()
        assertEquals(false, activity.call { checkNtripServerWithDetail("", 2101, "GWACHEON", "NTRIP_USER", "NTRIP_PASSWORD", 2) })
        assertTrue(idleUntil { activity.log().contains("서버 진단 오류") })
    }

    @Test
    fun publicCallsReachReceiverAndPresetCaster() {
        val activity = startApp()
        activity.isDiagnosisRunning = true
        // No device is selected or connected yet, so the GGA check fails.
        assertEquals(false, activity.call { runFullDiagnosisGga() })
        // Bluetooth must connect first because the later checks read NMEA from btSocket.
        activity.selectedDevice = receiver.device
        receiver.serve { activity.btSocket }
        assertEquals(true, activity.call { runFullDiagnosisBluetooth() })
        assertEquals(true, activity.call { runFullDiagnosisGga() })
        assertEquals(true, activity.call { monitorGgaSignalDetail(2, needRtkFix = true) })
        assertEquals(true, activity.call { runFullDiagnosisNtripVrs() })
        // The caster counted GGA lines, so the VRS check sent the receiver's positions to it.
        assertTrue(caster.ggaCount() > 0)
        assertTrue(receiver.bytesReceived > "ICY 200 OK\r\n\r\n".length)
        assertFalse(activity.log().contains("서버 진단 오류"))
    }

    @Test
    fun rtkFixCheckFailsOnSingleFix() {
        val single = File.createTempFile("single", ".nmea").apply { deleteOnExit() }
        // In a GGA sentence the field after the E/W letter is the fix quality; changing 4 (RTK
        // fixed) to 1 (single point) before the satellite count of 12 turns every fix into a
        // single fix.
        single.writeText(File("stubs/gps/receiver.nmea").readText().replace(",4,12,", ",1,12,"))
        // A different address keeps this receiver apart from the one setUp paired, which stays
        // bonded as well.
        val singleReceiver = GpsReceiverStub(address = "00:11:22:33:44:66", nmeaFile = single, periodMs = 200).pair(adapter())
        val activity = startApp()
        activity.isDiagnosisRunning = true
        activity.selectedDevice = singleReceiver.device
        singleReceiver.serve { activity.btSocket }
        assertEquals(true, activity.call { runFullDiagnosisBluetooth() })
        assertEquals(true, activity.call { runFullDiagnosisGga() })
        // The same call that passes with RTK fixed data fails here only because of the changed
        // quality.
        assertEquals(false, activity.call { monitorGgaSignalDetail(2, needRtkFix = true) })
        // tearDown stops only the setUp receiver, so this second receiver's thread is stopped
        // here.
        singleReceiver.stop()
    }
}
