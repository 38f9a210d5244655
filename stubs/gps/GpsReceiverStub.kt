// Stand-in for a Bluetooth GPS receiver (a device), over Robolectric's Bluetooth shadows: a paired device
// that, once the app has opened its SPP socket, sends the NMEA lines of a file, one GGA every period, and
// reads all that the app writes to it (the caster's RTCM), counting the bytes. No positioning logic.
package gps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class GpsReceiverStub(
    name: String = "RTK Receiver",
    address: String = "00:11:22:33:44:55",
    private val nmeaFile: File = File("stubs/gps/receiver.nmea"),
    private val periodMs: Long = 1000,
) {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    @Volatile var bytesReceived = 0L
    @Volatile private var running = true

    /** Adds this receiver to the adapter's paired devices. */
    fun pair(adapter: BluetoothAdapter): GpsReceiverStub {
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return this
    }

    /** Waits for the app's SPP socket (from [socketOf]) to connect, then feeds it NMEA and drains what it writes. */
    fun serve(socketOf: () -> BluetoothSocket?): GpsReceiverStub {
        Thread {
            var socket = socketOf()
            while (running && socket?.isConnected != true) { Thread.sleep(20); socket = socketOf() }
            if (!running || socket == null) return@Thread
            val sink = shadowOf(socket).outputStreamSink
            Thread {
                val buf = ByteArray(1024)
                // Written bytes are only counted, never parsed; a real RTK receiver applies the
                // RTCM it receives to its solution, while here the fix quality stays whatever the
                // NMEA file says.
                try { while (running) { val n = sink.read(buf); if (n < 0) break; bytesReceived += n } } catch (e: Exception) {}
            }.apply { isDaemon = true }.start()
            val feeder = shadowOf(socket).inputStreamFeeder
            val lines = nmeaFile.readLines().filter { it.isNotBlank() }
            try {
                while (running && socket.isConnected) {
                    for (line in lines) {
                        feeder.write("$line\r\n".toByteArray()); feeder.flush()
                        if (line.contains("GGA")) Thread.sleep(periodMs)
                    }
                }
            } catch (e: Exception) {}
        }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() { running = false }
}
