/*
 * Keeps the activity's selectedDevice in step with the list selection by indexing bluetoothDevices
 * with the chosen position.
 */
package com.example.mygps_rtk2

/**
 * BluetoothデバイススキャンリストのItem選択Listener
 */
class ScanBluetoothItemSelectedListener(private val activity: MainActivity) : android.widget.AdapterView.OnItemSelectedListener {


    override fun onItemSelected(
        parent: android.widget.AdapterView<*>?,
        view: android.view.View?,
        position: Int,
        id: Long
    ) {
        // Position is used directly as the index, so bluetoothDevices must hold the adapter's
        // items in the same order.
        activity.selectedDevice = activity.bluetoothDevices[position]
    }


    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
    }
}
