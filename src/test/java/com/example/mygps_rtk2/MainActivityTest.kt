/*
 * Helpers shared by both test classes, and tests of MainActivity's panels, device scan, saved
 * device and exit prompt. idleUntil is the clock for all waits: it advances the main looper in 100
 * ms slices and sleeps briefly in real time so background threads can run. click and the other
 * helpers are built on it. grantAll and adapter must be called before startApp, because setup()
 * runs onCreate, which reads permissions, bonded devices and preferences once. The dialog helpers
 * read whichever AlertDialog Robolectric last recorded.
 */
package com.example.mygps_rtk2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import gps.GpsReceiverStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives the main looper until [cond] holds or [timeoutMs] of real time pass. */
fun idleUntil(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
    // The deadline is wall-clock time, while each pass advances the looper's clock by 100 ms, so
    // with 5000 ms and at least 20 ms per pass the looper can run up to about 25 s of its own
    // time.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return true
        // The real sleep lets threads outside the looper, such as the receiver's feeder or the
        // caster, do work between passes.
        Thread.sleep(20)
    }
    // One last check after the deadline still counts a condition that turned true during the final
    // sleep.
    return cond()
}

/**
 * Grants both the location and the Bluetooth scan and connect permissions; a test that leaves this
 * out sees the behaviour without them.
 */
fun grantAll() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

fun adapter(): BluetoothAdapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

/**
 * setup() creates, starts and resumes the activity, so the permission request and the restore from
 * preferences have already run when it returns.
 */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * The condition is always false, so every click is followed by a full 200 ms of looper and real
 * time for the work it posted; the false result is discarded.
 */
fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idleUntil(200) { false } }

/**
 * The cast throws if no dialog has been shown or the latest one is not an androidx AlertDialog.
 */
fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.title(): String = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsMainPanelAndAsksPermissions() {
        val activity = startApp()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.layoutMain.visibility)
        assertEquals(View.GONE, activity.layoutSettings.visibility)
        assertEquals("진단 시작 / 종료", activity.text(R.id.btnStartCheck))
        // Only the last permission request is inspected, and only two of its entries are checked.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)))
    }

    @Test
    fun scanListsPairedDevicesAndSelectionPicksOne() {
        grantAll()
        // Both devices must be bonded before the scan, because the scan lists the adapter's bonded
        // devices.
        GpsReceiverStub("Rover A", "00:00:00:00:00:0A").pair(adapter())
        val second = GpsReceiverStub("Rover B", "00:00:00:00:00:0B").pair(adapter())
        val activity = startApp()
        activity.click(R.id.btnScanBluetooth)
        val spinner = activity.findViewById<Spinner>(R.id.spinnerDevices)
        // The labels are compared as a set, so the order in which the bonded devices are listed
        // does not matter.
        val items = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }.toSet()
        assertEquals(setOf("Rover A (00:00:00:00:00:0A)", "Rover B (00:00:00:00:00:0B)"), items)
        val pos = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "Rover B (00:00:00:00:00:0B)" }
        spinner.setSelection(pos)
        // The spinner's selection callback runs through the looper, hence the wait instead of a
        // direct assert.
        assertTrue(idleUntil { activity.selectedDevice == second.device })
    }

    @Test
    fun scanWithoutBluetoothConnectListsNothing() {
        // grantAll is not called here, so BLUETOOTH_CONNECT is missing and the scan never sets a
        // spinner adapter even though a device is paired.
        GpsReceiverStub().pair(adapter())
        val activity = startApp()
        activity.click(R.id.btnScanBluetooth)
        assertNull(activity.findViewById<Spinner>(R.id.spinnerDevices).adapter)
    }

    @Test
    fun settingsPanelSavesDeviceAndNewStartRestoresIt() {
        grantAll()
        val receiver = GpsReceiverStub().pair(adapter())
        val activity = startApp()
        activity.click(R.id.btnGoSettings)
        assertEquals(View.VISIBLE, activity.layoutSettings.visibility)
        assertEquals(View.GONE, activity.layoutMain.visibility)
        // Sets the device directly instead of going through the spinner, since only the save path
        // is under test.
        activity.selectedDevice = receiver.device
        activity.click(R.id.btnBackMain)
        assertEquals(View.VISIBLE, activity.layoutMain.visibility)
        assertEquals(View.GONE, activity.layoutSettings.visibility)
        val prefs = activity.getSharedPreferences("NtripCheckPrefs", Context.MODE_PRIVATE)
        assertEquals(receiver.device.address, prefs.getString("last_device_addr", null))
        // A fresh activity reads last_device_addr on creation and resolves it back to the same
        // bonded device.
        assertEquals(receiver.device, startApp().selectedDevice)

        // The back key on the settings panel does the same.
        prefs.edit().clear().commit()
        // Preferences were cleared first, so the address found afterwards proves that the back key
        // saved it again.
        activity.click(R.id.btnGoSettings)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.layoutMain.visibility)
        assertEquals(receiver.device.address, prefs.getString("last_device_addr", null))
    }

    @Test
    fun backKeyAndExitButtonAskBeforeExit() {
        val activity = startApp()
        // Back on the main panel asks before exiting instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = latestDialog()
        assertEquals("프로그램 종료", dialog.title())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Lets the dismissal posted by the button click run before the dialog state is read.
        idleUntil(200) { false }
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        activity.click(R.id.btnGoSettings)
        activity.click(R.id.btnExitApp)
        assertEquals("프로그램 종료", latestDialog().title())
        // The exit button shows a new dialog rather than reopening the dismissed one.
        assertTrue(latestDialog() !== dialog)
    }
}
