/*
 * Tallies download results per network type and sends them, along with one-off completion and
 * error events, as Gson-serialized JSON through StarkTeaSDK. Call init first: it stores the
 * Handler, starts the send clock, initializes the SDK and builds fresh counters with the
 * configured interval. start then runs this object every second on that handler until stop or
 * allComplete cancels it. incDownloadData adds to the counter for the network type last set by
 * changeNetType. collectAll sends every counter that has requests once initInterval seconds have
 * passed, then replaces the counters.
 */
package com.valtaza.ab.download

import android.os.Handler
import android.util.Log
import com.google.gson.Gson
import com.liulishuo.okdownload.core.exception.ServerCanceledException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Reports download statistics through StarkTeaSDK.
 */
class TeaReporter(private val _params: AbInitParams) : IDownloadReporter,
    Runnable {

    companion object {
        private val TAG = "TeaReporter"
        private const val TEA_APP_ID = 4243
    }

    /**
     * Seconds since the last flush; for example, 90500 ms elapsed gives 90.5.
     */
    private fun getDurationSinceLastSend(): Float {
        val nowMills = System.currentTimeMillis()
        return (nowMills - _lastSendTime) / 1000f
    }

    private var _state = DownloadAllStatus.Stop
    /**
     * Running total of flushed seconds, so each report's downloadMinute is cumulative rather than
     * per interval.
     */
    private var _downloadTime = 0f
    private var _netType = DownloadNetworkType.Bg_None
    private val _data = mutableMapOf<DownloadNetworkType, DownloadCountData>()
    private var _lastSendTime = 0L

    /**
     * Counters exist before init() so early increments have somewhere to go; init() replaces them
     * with copies carrying initInterval.
     */
    init {
        val dataNetworkType = arrayOf(
            DownloadNetworkType.Bg_None,
            DownloadNetworkType.Bg_4G,
            DownloadNetworkType.Bg_Wifi
        )
        for (type in dataNetworkType) {
            val countData = DownloadCountData()
            countData.download_Network_Type = type.ordinal
            _data[type] = countData
        }
    }

    private var _handler: Handler? = null

    fun init(handler: Handler) {
        Log.d(TAG, "[init] uid = ${_params.uid}")
        _handler = handler
        _lastSendTime = System.currentTimeMillis()
        initTea()
        resetCountData()
    }

    private fun initTea() {
        val deviceInfoMap = JSONObject()
        deviceInfoMap.put("starkAppId", _params.appId)
        deviceInfoMap.put("PackageName", _params.packageName)
        deviceInfoMap.put("starkVersion", _params.starkVersion)
        StarkTeaSDK.getInstance().init(
            TEA_APP_ID,
            "addressable",
            _params.gameVersion,
            _params.uid,
            deviceInfoMap
        )
    }

    private fun resetCountData() {
        _data.clear()
        val dataNetworkType = arrayOf(
            DownloadNetworkType.Bg_None,
            DownloadNetworkType.Bg_4G,
            DownloadNetworkType.Bg_Wifi
        )
        for (type in dataNetworkType) {
            val countData = DownloadCountData()
            countData.interval = _params.initInterval
            countData.download_Network_Type = type.ordinal
            _data[type] = countData
        }
    }

    fun start() {
        _state = DownloadAllStatus.Start
        // Removing first keeps repeated start calls from stacking several one-second loops.
        _handler?.removeCallbacks(this)
        _handler?.postDelayed(this, 1000)
    }

    fun allComplete(
        errorCount: Int,
        retryCount: Int,
        fileCount: Int,
        duration: Float
    ) {
        _state = DownloadAllStatus.Finish
        _handler?.removeCallbacks(this)
        // Pending counters are sent before the completion event; for a duration of 150 s, 150/60 =
        // 2.5, which rounds to 3 minutes.
        collectAll()
        val allCompleteData = DownloadAllCompleteData()
        allCompleteData.errorCount = errorCount
        allCompleteData.retryCount = retryCount
        allCompleteData.fileCount = fileCount
        allCompleteData.downloadMinute = (duration / 60f).roundToInt()
        collect(allCompleteData)
    }

    fun stop() {
        _state = DownloadAllStatus.Stop
        _handler?.removeCallbacks(this)
    }

    fun incDownloadData(entry: DownloadEntry) {
        val resultType = ResultType.from(entry)
        val downloadDuration = entry.downloadDuration
        val downloadContentLength = entry.downloadContentLength
        withData { data ->
            data.incDownloadData(
                resultType,
                downloadDuration,
                downloadContentLength,
                this, // Pass the IDownloadReporter instance
                entry
            )
        }
    }

    internal fun getErrorType(realCause: Exception): ErrorType {
        // Checked in order; any exception not matched here falls through to Other.
        return when {
            realCause is UnknownHostException -> ErrorType.CannotConnectHost
            realCause is ServerCanceledException -> ErrorType._404NotFound
            realCause is SocketTimeoutException -> ErrorType.TimeOut
            else -> ErrorType.Other
        }
    }

    private val _collectedErrorSet = mutableSetOf<Int>()

    fun incAssetKeyAndErrorString(assetKey: String, realCause: Exception) {
        // Exceptions without a message are not reported at all.
        val errorString = realCause.message ?: return
        // Each asset key and error message pair is reported only once
        val hashCode = assetKey.hashCode() * 31 + errorString.hashCode()
        val inserted = _collectedErrorSet.add(hashCode)
        if (inserted) {
            val errorData = CustomErrorData()
            errorData.assetKey = assetKey
            errorData.errorString = errorString
            collect(errorData)
        }
    }

    fun changeNetType(netType: DownloadNetworkType) {
        // Only later increments are affected; counts already recorded under the old type stay
        // until the next flush.
        _netType = netType
    }

    private fun withData(action: (DownloadCountData) -> Unit) {
        // A network type with no counter in the map is ignored without error.
        val countData = _data[_netType]
        countData?.run(action)
    }

    override fun run() {
        // Reposts only while started, so once stop or allComplete changes the state, a pending run
        // does not reschedule.
        if (_state == DownloadAllStatus.Start) {
            _handler?.postDelayed(this, 1000)
        }
        // With initInterval 60, this check runs each second and flushes on the first tick at or
        // past 60 s.
        if (getDurationSinceLastSend() >= _params.initInterval) {
            collectAll()
        }
    }

    private fun collectAll() {
        val duration = getDurationSinceLastSend()
        // The clock is reset before sending, so the next interval is measured from this flush.
        _lastSendTime = System.currentTimeMillis()
        _downloadTime += duration
        for (pair in _data) {
            pair.value.downloadMinute = (_downloadTime / 60f).roundToInt()
            // Counters with no requests in the interval are skipped.
            if (pair.value.reqCount > 0) {
                collect(pair.value)
            }
        }
        resetCountData()
    }

    private fun collect(msg: TeaMessage) {
        // Every outgoing message is stamped with the app and SDK identity before serialization.
        msg.appId = _params.appId
        msg.starkVersion = _params.starkVersion
        val json = Gson().toJson(msg)
        StarkTeaSDK.getInstance().collect(msg.eventName, json)
    }
}
