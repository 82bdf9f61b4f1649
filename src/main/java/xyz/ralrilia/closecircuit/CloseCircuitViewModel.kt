/*
 * Holds three pieces of state for the UI: whether Wi-Fi is on, the Wi-Fi Direct group once formed,
 * and the set of stream URLs found on that group's network. A broadcast receiver registered at
 * construction feeds the first two and also records the group owner's address. A background loop
 * reads that address, rescans the network every few seconds and replaces the URL set each round.
 * setupAp waits for wifiState to be true before asking for a group, and the result comes back only
 * through the receiver.
 */
package xyz.ralrilia.closecircuit

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.core.content.IntentCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.time.Duration.Companion.seconds

/**
 * Runs the Wi-Fi Direct group that the cameras join, and finds the MJPEG streams that answer on
 * its network.
 */
class CloseCircuitViewModel(application: Application) : AndroidViewModel(application) {
    private val wifiP2pManager = application.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    /**
     * One channel serves the whole life of the view model; its callbacks run on the main looper,
     * and no listener is told if the framework drops it.
     */
    private val channel = wifiP2pManager.initialize(application, application.mainLooper, null)

    /**
     * Starts from the current Wi-Fi switch, then every Wi-Fi Direct state broadcast overwrites it.
     */
    private val _wifiState =
        MutableStateFlow((application.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled)
    val wifiState: StateFlow<Boolean> = _wifiState.asStateFlow()

    private val _groupInfoState = MutableStateFlow<WifiP2pGroup?>(null)
    val groupInfoState: StateFlow<WifiP2pGroup?> = _groupInfoState.asStateFlow()

    /**
     * Kept apart from the group info so the scan restarts only when the address changes: a
     * StateFlow drops a value equal to the current one, so a repeated broadcast with the same
     * owner leaves the running scan alone.
     */
    private val groupOwnerAddress = MutableStateFlow<InetAddress?>(null)

    private val _accessibleMjpegStreams = MutableStateFlow<Set<String>>(emptySet())
    val accessibleMjpegStreams: StateFlow<Set<String>> = _accessibleMjpegStreams.asStateFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // An intent without the state extra reads as off, because the default 0 is not
                // WIFI_P2P_STATE_ENABLED.
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> _wifiState.value =
                    intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) == WifiP2pManager.WIFI_P2P_STATE_ENABLED

                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    // Info whose groupFormed is false counts as no group, so the group and the
                    // owner address both go back to null and the scan stops.
                    val info = IntentCompat.getParcelableExtra(
                        intent, WifiP2pManager.EXTRA_WIFI_P2P_INFO, WifiP2pInfo::class.java
                    )?.takeIf { it.groupFormed }
                    _groupInfoState.value = info?.let {
                        IntentCompat.getParcelableExtra(intent, WifiP2pManager.EXTRA_WIFI_P2P_GROUP, WifiP2pGroup::class.java)
                    }
                    groupOwnerAddress.value = info?.groupOwnerAddress
                }
            }
        }
    }

    init {
        application.registerReceiver(receiver, IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        })
        // While a group is formed, probes its network for streams every few seconds.
        viewModelScope.launch(Dispatchers.IO) {
            // collectLatest cancels the previous loop, even in the middle of a delay or a probe,
            // whenever a new owner value arrives. The set is emptied first so URLs from an old
            // network never linger. With a null owner the loop never runs and the set stays empty.
            groupOwnerAddress.collectLatest { owner ->
                _accessibleMjpegStreams.value = emptySet()
                while (owner != null) {
                    // Each round replaces the whole set, so a camera that stops answering drops
                    // out on the next round.
                    _accessibleMjpegStreams.value = findMjpegStreams(owner)
                    delay(3.seconds)
                }
            }
        }
    }

    /** Creates the Wi-Fi Direct group, the access point that the cameras join, once Wi-Fi is on. */
    @SuppressLint("MissingPermission")
    fun setupAp() {
        viewModelScope.launch {
            // Returns at once if Wi-Fi is already reported on.
            wifiState.first { it }
            // With no listener, success or failure shows only as a later connection broadcast, or
            // as nothing. Callers must already hold RUNTIME_REQUIRED_WIFI_PERMISSIONS; the lint
            // check is silenced here, not enforced.
            wifiP2pManager.createGroup(channel, null)
        }
    }

    // the stream URLs of the other hosts of the group owner's /24 that answer with MJPEG
    private suspend fun findMjpegStreams(owner: InetAddress): Set<String> = coroutineScope {
        (1..254).map { host ->
            async {
                val address = InetAddress.getByAddress(owner.address.copyOf(3) + host.toByte())
                if (address == owner) return@async null
                val url = "http://${address.hostAddress}:81/stream"
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // These coroutines inherit Dispatchers.IO, which runs at most 64 blocking
                    // probes at once. A round where every host stays silent therefore takes about
                    // four batches, each of up to 1.5 s.
                    connection.connectTimeout = 500
                    connection.readTimeout = 1000
                    try {
                        // Reading contentType performs the request. The prefix match accepts
                        // parameters such as ";boundary=frame", while any other type or a missing
                        // header gives null.
                        url.takeIf { connection.contentType?.startsWith("multipart/x-mixed-replace") == true }
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    // Timeouts, refusals and malformed responses all count as no stream on that
                    // host.
                    null
                }
            }
        }.awaitAll().filterNotNull().toSet()
    }

    /**
     * The framework cancels viewModelScope around this call, which ends the scan loop, so only the
     * receiver needs releasing here.
     */
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
    }
}
