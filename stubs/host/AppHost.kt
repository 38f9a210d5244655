// Stand-in for the app's host (Android), the README's start command: Robolectric creates and resumes
// MainActivity as a launcher does, the user grants the permissions that it asks for, the GPS receiver
// stand-in is paired, and what the main screen shows (each visible view's text) is printed. Not a test.
package host

import android.bluetooth.BluetoothManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.mygps_rtk2.MainActivity
import gps.GpsReceiverStub
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        GpsReceiverStub().pair(app.getSystemService(BluetoothManager::class.java).adapter)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every permission the activity asked for is granted at once, whereas Android shows a
        // dialog where the user may refuse some.
        shadowOf(activity).lastRequestedPermission?.let { shadowOf(app).grantPermissions(*it.requestedPermissions) }
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
