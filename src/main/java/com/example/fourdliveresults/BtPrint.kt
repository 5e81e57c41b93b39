package com.example.fourdliveresults

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.UUID

/**
 * Prints plain text on a paired Bluetooth receipt printer through the serial port profile (SPP).
 * The views are the print panel of the screen that made it: the loading bar shows while a
 * connection is being made and printInfo tells the printer or the problem.
 */
@SuppressLint("MissingPermission")
class BtPrint(
    private val printSwitch: Switch,
    private val printLoading: ProgressBar,
    private val printInfo: TextView,
    private val transactionButton: Button
) {

    init {
        // Switching printing off drops the printer connection and leaves printInfo as it is (it may
        // hold why a print failed); switching it on asks for the Bluetooth permission where it is
        // missing and tells which paired printer will be used, or why none can be.
        printSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // BLUETOOTH_CONNECT is a runtime permission only from API level S on. Older
                // versions have nothing to ask for here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(printSwitch.context,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // The switch must sit in an Activity, or this cast throws. The answer comes
                    // later, so the lookup below still runs without the permission and shows the
                    // permission problem.
                    ActivityCompat.requestPermissions(printSwitch.context as Activity,
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BLUETOOTH_CONNECT)
                }
                val device = findPrinters().firstOrNull()
                printInfo.text = if (device != null) deviceName(device) else bluetoothProblem()
            } else {
                closeSocket()
            }
        }
    }

    /**
     * Connects to the first paired printer that accepts an SPP socket. The connection is made off
     * the UI thread; the callback is then run on the UI thread with "success" (Boolean) and "text"
     * (String). An open connection is reused.
     */
    fun socketConnect(cb: (HashMap<String, Any>) -> Unit) {
        // This is read once into a local because the connect thread may replace or clear the
        // shared socket between the check and the use.
        val openSocket = socket
        if (openSocket != null && openSocket.isConnected) {
            // On reuse the text is whatever printInfo shows, normally the printer's name.
            callBack(cb, true, printInfo.text.toString())
            return
        }

        val devices = findPrinters()
        if (devices.isEmpty()) {
            callBack(cb, false, bluetoothProblem())
            return
        }

        // Both are undone only in callBack, and every path after this line reaches it.
        printLoading.visibility = View.VISIBLE
        transactionButton.isEnabled = false

        Thread(Runnable {
            var text = ""
            try {
                // Discovery slows a connection down, so it is stopped first.
                BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            } catch (e: SecurityException) {
            }
            // Devices are tried in findPrinters' order, and the first one that connects is kept.
            for (device in devices) {
                var newSocket: BluetoothSocket? = null
                try {
                    newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    newSocket.connect()
                    socket = newSocket
                    text = deviceName(device)
                    break
                } catch (e: IOException) {
                    // This device is not a reachable printer; the next paired one is tried.
                    try {
                        newSocket?.close()
                    } catch (closeError: IOException) {
                    }
                    // When none connects, only the last failed device's message reaches the
                    // callback.
                    text = printInfo.resources.getString(R.string.alert_cannot_connect_to_printer) + ": " + deviceName(device)
                } catch (e: SecurityException) {
                    // Without the permission no other device would fare better, so the loop stops.
                    text = printInfo.resources.getString(R.string.alert_bluetooth_permission)
                    break
                }
            }
            // A connected socket returned early above, so this is true only when a device in the
            // loop connected.
            val connected = socket?.isConnected == true
            callBack(cb, connected, text)
        }).start()
    }

    /**
     * Sends the text to the connected printer as it is. Without a connection, or when the write
     * fails, the problem is shown in printInfo and the connection is dropped.
     */
    fun doPrint(text: String) {
        val openSocket = socket
        if (openSocket == null || !openSocket.isConnected) {
            showInfo(printInfo.resources.getString(R.string.alert_bluetooth_not_conneted))
            return
        }
        try {
            // The write runs on the caller's thread and may block it. showInfo posts, so a worker
            // thread may call this.
            val outputStream = openSocket.outputStream
            // toByteArray encodes as UTF-8 and adds nothing, so line ends must already be in the
            // text.
            outputStream.write(text.toByteArray())
            outputStream.flush()
        } catch (e: IOException) {
            closeSocket()
            showInfo(printInfo.resources.getString(R.string.alert_cannot_connect_to_printer))
        }
    }

    // Paired devices, printers first (imaging class), then those offering the serial port
    // profile, then the rest.
    private fun findPrinters(): List<BluetoothDevice> {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        try {
            if (!adapter.isEnabled) return emptyList()
            val bonded = adapter.bondedDevices ?: return emptyList()
            return bonded.sortedBy { device ->
                when {
                    // sortedBy is stable, so devices of equal rank keep the adapter's order.
                    device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING -> 0
                    // uuids may be null. Such a device falls to the last rank unless it is an
                    // imaging one.
                    device.uuids?.any { it.uuid == SPP_UUID } == true -> 1
                    else -> 2
                }
            }
        } catch (e: SecurityException) {
            return emptyList()
        }
    }

    // Why no printer can be used: no Bluetooth, Bluetooth off, no permission or nothing paired.
    private fun bluetoothProblem(): String {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return printInfo.resources.getString(R.string.alert_bluetooth_not_available)
        try {
            if (!adapter.isEnabled) return printInfo.resources.getString(R.string.alert_bluetooth_not_conneted)
            if (adapter.bondedDevices.isNullOrEmpty()) return printInfo.resources.getString(R.string.alert_no_paired_printer)
        } catch (e: SecurityException) {
            return printInfo.resources.getString(R.string.alert_bluetooth_permission)
        }
        return printInfo.resources.getString(R.string.alert_cannot_connect_to_printer)
    }

    private fun deviceName(device: BluetoothDevice): String {
        return try {
            // The name can be null, and the address stands in for it.
            device.name ?: device.address
        } catch (e: SecurityException) {
            device.address
        }
    }

    private fun callBack(cb: (HashMap<String, Any>) -> Unit, success: Boolean, text: String) {
        val result: HashMap<String, Any> = HashMap()
        result.put("success", success)
        result.put("text", text)
        // This is posted so the views change on the UI thread even when called from the connect
        // thread. The loading bar and button are reset on every outcome.
        mainHandler.post {
            printLoading.visibility = View.GONE
            transactionButton.isEnabled = true
            if (success) {
                // A failure leaves printInfo to the caller, which gets the text in the map.
                printInfo.text = text
            }
            cb(result)
        }
    }

    private fun showInfo(text: String) {
        mainHandler.post { printInfo.text = text }
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        // It is cleared even when close throws, so the next connect opens a new socket.
        socket = null
    }

    companion object {
        // Standard serial port profile UUID used by Bluetooth receipt printers.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // The request code of the Bluetooth permission, apart from the screens' own codes (1 sends
        // the receipt by SMS).
        const val REQUEST_BLUETOOTH_CONNECT = 2

        // One printer connection for the app, so a BtPrint made later reuses it instead of
        // opening a second socket to the same printer.
        @Volatile
        private var socket: BluetoothSocket? = null

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
