/*
 * Runs a five-step field check of a Bluetooth GNSS receiver and an NTRIP server from one activity
 * that switches between a main page and a settings page. The start button launches
 * runFullDiagnosis on the main thread, and each step goes through runStep. runStep shows checking,
 * OK or fail text and, on failure, suspends on a dialog that either retries the step or moves on.
 * Once Bluetooth connects, a background collector job is started, and the monitoring steps poll
 * the shared lastGgaTime and lastGgaQuality fields every half second. isDiagnosisRunning is the
 * common stop flag: stopDiagnosis clears it, cancels both jobs and closes the socket.
 */
package com.example.mygps_rtk2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.suspendCoroutine
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    lateinit var layoutMain: View
    lateinit var layoutSettings: View
    
    private lateinit var btnStartCheck: Button
    private lateinit var btnGoSettings: Button
    private lateinit var btnBackMain: Button
    private lateinit var btnScan: Button
    private lateinit var btnExitApp: Button
    
    // 상태 뷰
    private lateinit var tvStep1Status: TextView
    private lateinit var tvStep2Status: TextView
    private lateinit var tvStep3Status: TextView
    private lateinit var tvStep4Status: TextView
    private lateinit var tvStep5Status: TextView
    
    private lateinit var tvDiagQuality: TextView
    private lateinit var tvDiagHoriz: TextView
    private lateinit var tvDiagVert: TextView
    private lateinit var tvStatusMain: TextView
    
    // 상태 상수
    private val STATUS_WAIT = "대기중"
    private val STATUS_CHECKING = "체크중..."
    private val STATUS_OK = "정상 (OK)"
    private val STATUS_ERROR = "오류 (FAIL)"
    
    private lateinit var tvLog: TextView
    private lateinit var spinnerDevices: Spinner
    private lateinit var scrollLog: ScrollView

    private lateinit var prefs: SharedPreferences
    /**
     * Well-known Bluetooth Serial Port Profile UUID, used for the RFCOMM-style socket to the
     * receiver.
     */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Kept index-aligned with deviceNames, so a spinner position picks the matching device in this
     * list.
     */
    val bluetoothDevices = mutableListOf<BluetoothDevice>()
    private val deviceNames = mutableListOf<String>()
    
    var selectedDevice: BluetoothDevice? = null
    var btSocket: BluetoothSocket? = null
    var btReader: BufferedReader? = null
    /**
     * Set to true only for the length of a monitorGgaSignalDetail window.
     */
    var isLoggingNmeaRaw = false
    var ntripOutputStream: OutputStream? = null
    
    /**
     * Shared stop flag checked by runStep and the monitoring loop; clearing it makes both return
     * false at their next check.
     */
    var isDiagnosisRunning = false
    private var diagnosisJob: Job? = null
    private var nmeaCollectorJob: Job? = null

    /**
     * Epoch milliseconds of the last GGA sentence; 0 means none yet, so every freshness check
     * against 1500 ms fails until one arrives.
     */
    var lastGgaTime = 0L
    var lastGgaQuality = 0

    /**
     * Setup order matters: views must be bound before any listener or loadSettings touches them,
     * and the adapter and prefs must exist before loadSettings rescans paired devices. An
     * exception anywhere shows a toast and skips the remaining setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_main)
            
            prefs = getSharedPreferences("NtripCheckPrefs", Context.MODE_PRIVATE)
            
            initViews()
            setupBluetooth()
            checkPermissions()
            setupNavigation()
            onBackPressedDispatcher.addCallback(this, SetupBackPressedCallback(this))
            loadSettings()
            
            btnStartCheck.setOnClickListener { if (isDiagnosisRunning) stopDiagnosis() else startDiagnosis() }
            btnScan.setOnClickListener { scanBluetooth() }
            btnExitApp.setOnClickListener { confirmAndExit() }

        } catch (e: Exception) {
            Toast.makeText(this, "초기화 오류: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun initViews() {
        layoutMain = findViewById(R.id.layoutMain)
        layoutSettings = findViewById(R.id.layoutSettings)
        
        tvStep1Status = findViewById(R.id.tvStep1Status)
        tvStep2Status = findViewById(R.id.tvStep2Status)
        tvStep3Status = findViewById(R.id.tvStep3Status)
        tvStep4Status = findViewById(R.id.tvStep4Status)
        tvStep5Status = findViewById(R.id.tvStep5Status)
        
        tvDiagQuality = findViewById(R.id.tvDiagQuality)
        tvDiagHoriz = findViewById(R.id.tvDiagHoriz)
        tvDiagVert = findViewById(R.id.tvDiagVert)
        tvStatusMain = findViewById(R.id.tvStatusMain)
        
        tvLog = findViewById(R.id.tvLog)
        btnStartCheck = findViewById(R.id.btnStartCheck)
        btnStartCheck.text = "진단 시작 / 종료"
        btnGoSettings = findViewById(R.id.btnGoSettings)
        btnBackMain = findViewById(R.id.btnBackMain)
        btnScan = findViewById(R.id.btnScanBluetooth)
        btnExitApp = findViewById(R.id.btnExitApp)
        
        spinnerDevices = findViewById(R.id.spinnerDevices)
        scrollLog = findViewById(R.id.scrollLog)
    }

    /**
     * Stops any running diagnosis first so the socket is closed, then finishes every activity in
     * the task and ends the process.
     */
    fun confirmAndExit() {
        AlertDialog.Builder(this)
            .setTitle("프로그램 종료")
            .setMessage("블루투스 연결을 끊고 완전히 종료하시겠습니까?")
            .setPositiveButton("YES") { _, _ ->
                stopDiagnosis()
                finishAffinity()
                System.exit(0)
            }
            .setNegativeButton("NO", null)
            .show()
    }

    private fun setupNavigation() {
        btnGoSettings.setOnClickListener {
            layoutMain.visibility = View.GONE
            layoutSettings.visibility = View.VISIBLE
        }
        
        // Leaving the settings page always saves the selected device before the main page is shown
        // again.
        btnBackMain.setOnClickListener {
            saveSettings()
            layoutSettings.visibility = View.GONE
            layoutMain.visibility = View.VISIBLE
        }
    }

    /**
     * Back on the settings page saves and returns to the main page; back on the main page asks
     * before finishing and killing the process.
     */
    private fun setupBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (layoutSettings.visibility == View.VISIBLE) {
                    saveSettings()
                    layoutSettings.visibility = View.GONE
                    layoutMain.visibility = View.VISIBLE
                } else {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("종료 확인")
                        .setMessage("앱을 종료하시겠습니까?")
                        .setPositiveButton("YES") { _, _ -> finish(); exitProcess(0) }
                        .setNegativeButton("NO", null).show()
                }
            }
        })
    }

    // --- 진단 로직 시작 ---

    private fun startDiagnosis() {
        // The flag is set before the job starts because runStep returns false immediately when it
        // is clear.
        isDiagnosisRunning = true
        btnStartCheck.text = "진단 종료"
        // Runs in lifecycleScope on the main thread, so the job is cancelled when the activity is
        // destroyed and UI updates inside it need no thread switch.
        diagnosisJob = lifecycleScope.launch(Dispatchers.Main) { runFullDiagnosis() }
    }

    private fun stopDiagnosis() {
        // Clearing the flag before cancelling means that any loop reaching a check before
        // cancellation takes effect also stops.
        isDiagnosisRunning = false
        diagnosisJob?.cancel()
        nmeaCollectorJob?.cancel()
        closeBt()
        btnStartCheck.text = "진단 시작 / 종료"
        tvStatusMain.text = "상태: 진단 대기 중"
        log("--- 블루투스 연결 해제 및 진단 중단 ---")
    }

    suspend fun runFullDiagnosis() {
        resetStatus()
        log("--- 진단을 시작합니다 (mygps_rtk_test) ---")

        // 1단계: 블루투스 연결
        if (!runStep(1) {
            log("1단계: 블루투스 연결 중...")
            val success = checkBluetoothConnection()
            if (success) {
                tvStatusMain.text = "상태: 블루투스 연결 성공"
                startNmeaCollector()
            }
            success
        }) return

        // 2단계: GPS XY 정밀도 (60초 모니터링)
        runStep(2) {
            log("2단계: GPS 위치 정밀도 모니터링 중 (60초)...")
            monitorGgaSignalDetail(60)
        }

        // 3단계: NTRIP 서버 체크 (5초)
        runStep(3) {
            log("3단계: NTRIP 서버 연결 및 데이터 수신 시작 중...")
            val srv = prefs.getString("ntrip_server", "") ?: ""
            // A missing or non-numeric port falls back to 2101; for example, "abc" fails
            // toIntOrNull and gives 2101.
            val port = (prefs.getString("ntrip_port", "2101") ?: "2101").toIntOrNull() ?: 2101
            val mount = prefs.getString("ntrip_mount", "") ?: ""
            val user = prefs.getString("ntrip_user", "") ?: ""
            val pass = prefs.getString("ntrip_pass", "") ?: ""
            checkNtripServerWithDetail(srv, port, mount, user, pass, 5)
        }

        // 4단계: RTK 고정 체크 (5분 유지 확인)
        runStep(4) {
            log("４단계: RTK FIX 확인 중 ... wait 5mins")
            // Uses a 300-second window and also requires RTK Fixed on every poll.
            monitorGgaSignalDetail(300, needRtkFix = true)
        }

        // 5단계: 최종 GGA 수신 확인
        runStep(5) {
            log("5단계: 최종 GGA 수신 확인 중...")
            // Passes only if a GGA arrived within the last 1.5 s; for example, a GGA 800 ms ago
            // passes and one 2 s ago fails.
            System.currentTimeMillis() - lastGgaTime < 1500
        }

        isDiagnosisRunning = false
        btnStartCheck.text = "진단 시작 / 종료"
        tvStatusMain.text = "상태: 모든 진단 완료"
        log("--- 모든 진단 시퀀스가 종료되었습니다 ---")
    }

    /**
     * Returns true when the check passes or the dialog resolves to "NEXT", and false only when the
     * diagnosis was stopped. It rechecks the stop flag around each checkFunc call so that a stop
     * during a long check is not shown as a failure.
     */
    private suspend fun runStep(step: Int, checkFunc: suspend () -> Boolean): Boolean {
        if (!isDiagnosisRunning) return false
        updateStepStatus(step, STATUS_CHECKING, 0xFF666666.toInt())
        
        if (checkFunc()) {
            updateStepStatus(step, STATUS_OK, 0xFF2E7D32.toInt())
            return true
        }

        if (!isDiagnosisRunning) return false
        updateStepStatus(step, STATUS_ERROR, 0xFFD32F2F.toInt())
        
        var result = showFailDialog(step)
        while (result != "NEXT") {
            log("${step}단계 재시도 중...")
            if (!isDiagnosisRunning) return false
            updateStepStatus(step, STATUS_CHECKING, 0xFF666666.toInt())
            if (checkFunc()) {
                updateStepStatus(step, STATUS_OK, 0xFF2E7D32.toInt())
                return true
            }
            if (!isDiagnosisRunning) return false
            updateStepStatus(step, STATUS_ERROR, 0xFFD32F2F.toInt())
            result = showFailDialog(step)
        }
        return true
    }

    /**
     * Clears the previous run's step states, the quality and accuracy readouts and the whole log
     * before a new run.
     */
    private fun resetStatus() {
        val steps = listOf(tvStep1Status, tvStep2Status, tvStep3Status, tvStep4Status, tvStep5Status)
        steps.forEach { 
            it.text = STATUS_WAIT
            it.setTextColor(0xFF999999.toInt())
        }
        tvDiagQuality.text = "-"
        tvDiagHoriz.text = "-"
        tvDiagVert.text = "-"
        tvLog.text = ""
    }

    /**
     * Posts through runOnUiThread so it can be called from any thread; step numbers outside 1 to 5
     * change nothing.
     */
    private fun updateStepStatus(step: Int, status: String, color: Int) {
        runOnUiThread {
            when (step) {
                1 -> { tvStep1Status.text = status; tvStep1Status.setTextColor(color) }
                2 -> { tvStep2Status.text = status; tvStep2Status.setTextColor(color) }
                3 -> { tvStep3Status.text = status; tvStep3Status.setTextColor(color) }
                4 -> { tvStep4Status.text = status; tvStep4Status.setTextColor(color) }
                5 -> { tvStep5Status.text = status; tvStep5Status.setTextColor(color) }
            }
        }
    }

    /**
     * Suspends the diagnosis coroutine until a button listener resumes cont; the dialog is not
     * cancelable, so back or an outside tap cannot dismiss it and leave the coroutine waiting
     * forever.
     */
    private suspend fun showFailDialog(step: Int): String = suspendCoroutine { cont ->
        AlertDialog.Builder(this)
            .setTitle("진단 실패")
            .setMessage("${step}단계 실패. 진행할까요?")
            .setCancelable(false)
            .setPositiveButton("YES", FailDialogNextListener(cont))
            .setNegativeButton("NO", FailDialogRetryListener(cont))
            .show()
    }

    /**
     * Runs the connection work on the IO dispatcher so the blocking socket calls stay off the main
     * thread.
     */
    suspend fun checkBluetoothConnection(): Boolean = withContext(Dispatchers.IO) { checkBluetoothConnectionBody() }

    fun startNmeaCollector() {
        // Cancels any earlier collector so only one job reads the receiver stream at a time.
        nmeaCollectorJob?.cancel()
        nmeaCollectorJob = lifecycleScope.launch(Dispatchers.IO) { collectNmea() }
    }

    /**
     * Polls every 500 ms until the window ends or the stop flag clears; a 60 s window gives about
     * 120 polls. success needs one poll that saw a GGA newer than 1.5 s. With needRtkFix set, a
     * single poll seeing any quality other than 4 makes the result false. It only reads
     * lastGgaTime and lastGgaQuality and never writes them.
     */
    suspend fun monitorGgaSignalDetail(seconds: Int, needRtkFix: Boolean = false): Boolean {
        log("NMEA 수신 모니터링 시작 (${seconds}초)...")
        isLoggingNmeaRaw = true
        val startTime = System.currentTimeMillis()
        var success = false
        var fixHeld = true
        
        while (isDiagnosisRunning && System.currentTimeMillis() - startTime < seconds * 1000) {
            if (System.currentTimeMillis() - lastGgaTime < 1500) {
                success = true
            }
            // The RTK check needs RTK Fixed (quality 4) in the latest GGA for the whole window.
            if (needRtkFix && lastGgaQuality != 4) fixHeld = false
            delay(500)
        }
        
        isLoggingNmeaRaw = false
        return success && fixHeld
    }

    suspend fun checkNtripServerWithDetail(host: String, port: Int, mount: String, user: String, pass: String, seconds: Int): Boolean = withContext(Dispatchers.IO) {
        checkNtripServerWithDetailBody(host, mount, port, user, pass, seconds)
    }

    fun updateNmeaUi(line: String) {
        // Handles only GGA sentences, splitting on commas and needing at least 14 fields. Field 6
        // is the fix quality and field 8 is HDOP.
        if (!line.contains("GGA")) return
        runOnUiThread {
            try {
                val p = line.split(",")
                if (p.size >= 14) {
                    val q = p[6].toIntOrNull() ?: 0
                    tvDiagQuality.text = when(q) {
                        1 -> "단독"
                        2 -> "DGPS"
                        4 -> "RTK Fixed"
                        5 -> "RTK Float"
                        else -> "수신불가"
                    }
                    
                    // Only qualities 4 and 5 (RTK Fixed and Float) get the OK color.
                    val color = if(q >= 4) 0xFF2E7D32.toInt() else 0xFFD32F2F.toInt()
                    tvDiagQuality.setTextColor(color)

                    val hdop = p[8].toDoubleOrNull() ?: 0.0
                    // The accuracy shown is HDOP times a per-quality factor, and the vertical
                    // value is twice the horizontal. For example, quality 4 with HDOP 0.8 shows
                    // "0.010m" horizontal and "0.019m" vertical. A missing HDOP shows 0.000m.
                    val factor = when(q) {
                        4 -> 0.012
                        5 -> 0.15
                        2 -> 0.6
                        else -> 2.5
                    }
                    tvDiagHoriz.text = "%.3fm".format(hdop * factor)
                    tvDiagVert.text = "%.3fm".format(hdop * factor * 2.0)
                }
            } catch (e: Exception) { }
        }
    }

    // --- 기기 제어 관련 ---

    private fun setupBluetooth() {
        val bm = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bm.adapter
    }

    private fun checkPermissions() {
        val p = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // On API 31 and later, Bluetooth access needs the runtime BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT permissions in addition to location; only the missing ones are
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            p.add(Manifest.permission.BLUETOOTH_SCAN)
            p.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        val missing = p.filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    private fun scanBluetooth() {
        // On API 31 and later without BLUETOOTH_CONNECT it returns early, leaving the device lists
        // and spinner unchanged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        bluetoothDevices.clear(); deviceNames.clear()
        // Lists only already-paired devices; no discovery scan is started.
        bluetoothAdapter?.bondedDevices?.forEach {
            bluetoothDevices.add(it); deviceNames.add("${it.name} (${it.address})")
        }
        spinnerDevices.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceNames)
        // The selection listener is attached only when at least one paired device exists.
        if (bluetoothDevices.isNotEmpty()) spinnerDevices.onItemSelectedListener = ScanBluetoothItemSelectedListener(this)
    }

    /**
     * Stores only the selected device's address; with nothing selected it stores null, so
     * loadSettings later skips the restore.
     */
    fun saveSettings() { prefs.edit().putString("last_device_addr", selectedDevice?.address).apply() }
    private fun loadSettings() {
        val addr = prefs.getString("last_device_addr", null)
        if (addr != null) {
            scanBluetooth()
            // Restores the selection only if the saved address is still among the paired devices;
            // otherwise the spinner keeps its default position.
            val idx = bluetoothDevices.indexOfFirst { it.address == addr }
            if (idx != -1) { spinnerDevices.setSelection(idx); selectedDevice = bluetoothDevices[idx] }
        }
    }

    override fun onDestroy() { closeBt(); super.onDestroy() }
    /**
     * Drops the reader reference, closes the socket while ignoring close errors, and always nulls
     * the socket so a later connection starts fresh.
     */
    fun closeBt() { try { btReader = null; btSocket?.close() } catch(e: Exception) {} ; btSocket = null }
    /**
     * Builds the HH:mm:ss timestamp and appends on the UI thread. Scrolling is posted so it runs
     * after the new text has been laid out.
     */
    fun log(m: String) { runOnUiThread { tvLog.append("[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}] $m\n"); scrollLog.post { scrollLog.fullScroll(ScrollView.FOCUS_DOWN) } } }
}
