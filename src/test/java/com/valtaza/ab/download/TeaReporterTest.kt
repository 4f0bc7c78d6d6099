/*
 * Checks that TeaReporter batches download results per network type and reports them to the
 * StarkTeaSDK singleton, whose events list records each event name and JSON body sent. init gets a
 * main-looper Handler, so idling Robolectric's paused main looper both runs the reporter's
 * scheduled sends and advances the clock its timestamps read. Each test starts the reporter,
 * records entries through download, lets seconds pass and then parses what was sent.
 */
package com.valtaza.ab.download

import android.os.Handler
import android.os.Looper
import com.liulishuo.okdownload.core.exception.ServerCanceledException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Instrumenting the package puts TeaReporter's System.currentTimeMillis() on the looper's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.valtaza.ab.download"])
class TeaReporterTest {

    private val tea = StarkTeaSDK.getInstance()
    private lateinit var reporter: TeaReporter

    @Before
    fun setUp() {
        // The SDK is a process-wide singleton, so its recorded events are cleared before each
        // test.
        tea.events.clear()
        // The last argument, 10, is the report interval in seconds; each count event echoes it in
        // its interval field.
        reporter = TeaReporter(AbInitParams("stark-7", "com.example.game", "2.3.1", "1.0.5", "user-42", 10))
        reporter.init(Handler(Looper.getMainLooper()))
    }

    private fun sent(eventName: String) =
        tea.events.filter { it.eventName == eventName }.map { JSONObject(it.json) }

    private fun counts() = sent("download_count")

    /**
     * Runs every task due within the span and advances the clock by exactly that amount.
     */
    private fun passSeconds(seconds: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun download(netType: DownloadNetworkType, seconds: Float = 1f, bytes: Long = 100, cause: Exception? = null) {
        // The network type is set first, because an entry lands in the bucket of whichever type is
        // current when it arrives.
        reporter.changeNetType(netType)
        reporter.incDownloadData(DownloadEntry(seconds, bytes, cause))
    }

    @Test
    fun reportsCountsPerNetworkEachIntervalAndTotalsOnCompletion() {
        // init copies the params into the SDK's fields and device info; appId and channel are
        // fixed values that do not come from the params.
        assertEquals(4243, tea.appId)
        assertEquals("addressable", tea.channel)
        assertEquals("1.0.5", tea.gameVersion)
        assertEquals("user-42", tea.uid)
        assertEquals("stark-7", tea.deviceInfo.getString("starkAppId"))
        assertEquals("com.example.game", tea.deviceInfo.getString("PackageName"))
        assertEquals("2.3.1", tea.deviceInfo.getString("starkVersion"))

        reporter.start()
        download(DownloadNetworkType.Bg_Wifi)
        download(DownloadNetworkType.Bg_Wifi)
        download(DownloadNetworkType.Bg_4G, cause = UnknownHostException("cdn"))
        passSeconds(10)

        val first = counts()
        // There is one count event per bucket that had requests. Ordinal 1 is the Bg_4G bucket
        // with the single failed request, and Bg_Wifi holds the other two.
        assertEquals(listOf(1, 2), first.map { it.getInt("download_Network_Type") }.sorted())
        val wifi = first.single { it.getInt("download_Network_Type") == DownloadNetworkType.Bg_Wifi.ordinal }
        assertEquals(2, wifi.getInt("reqCount"))
        assertEquals(10, wifi.getInt("interval"))
        assertEquals("stark-7", wifi.getString("appId"))
        assertEquals("2.3.1", wifi.getString("starkVersion"))
        assertEquals(1, first.single { it.getInt("download_Network_Type") == 1 }.getInt("reqCount"))

        download(DownloadNetworkType.Bg_Wifi)
        passSeconds(80)
        reporter.allComplete(1, 2, 30, 90f)

        // Only one more count event follows, for the single new Wi-Fi request; intervals without
        // requests send nothing.
        assertEquals(3, counts().size)
        assertEquals(1, counts().last().getInt("reqCount"))
        val total = sent("download_all_complete").single()
        assertEquals(1, total.getInt("errorCount"))
        assertEquals(2, total.getInt("retryCount"))
        assertEquals(30, total.getInt("fileCount"))
        // 10 + 80 = 90 s have passed since init, which is 1.5 minutes rounded up to 2.
        assertEquals(2, total.getInt("downloadMinute"))
        assertEquals("stark-7", total.getString("appId"))
        assertEquals("download_all_complete", tea.events.last().eventName)
    }

    @Test
    fun sendsOnceTheIntervalPassesWithOnlyTheCountsSinceTheLastSend() {
        reporter.start()
        download(DownloadNetworkType.Bg_Wifi)
        // Nothing is sent before the full interval; the send comes at the tenth second.
        passSeconds(9)
        assertTrue(counts().isEmpty())
        passSeconds(1)
        assertEquals(1, counts().size)

        // Nothing new: an interval with no requests sends nothing.
        passSeconds(10)
        assertEquals(1, counts().size)

        // Sent minutes are cumulative: 90 s since init rounds 1.5 up to 2.
        passSeconds(60)
        download(DownloadNetworkType.Bg_Wifi)
        passSeconds(10)
        assertEquals(2, counts().size)
        assertEquals(1, counts().last().getInt("reqCount"))
        assertEquals(2, counts().last().getInt("downloadMinute"))

        // While stopped, nothing is sent for 30 s. The request recorded meanwhile is kept, and
        // after start and allComplete it becomes the third count event.
        reporter.stop()
        download(DownloadNetworkType.Bg_Wifi)
        passSeconds(30)
        assertEquals(2, counts().size)

        reporter.start()
        reporter.allComplete(0, 0, 3, 100f)
        passSeconds(30)
        assertEquals(3, counts().size)
        // Four events in all: three download_count and one download_all_complete.
        assertEquals(4, tea.events.size)
    }

    @Test
    fun countsEachRequestInTheBucketOfItsNetwork() {
        reporter.start()
        download(DownloadNetworkType.Bg_None, seconds = 0.5f, bytes = 10)
        download(DownloadNetworkType.Bg_4G, seconds = 2f, bytes = 300)
        download(DownloadNetworkType.Bg_4G, seconds = 1.5f, bytes = 200, cause = SocketTimeoutException("slow"))
        download(DownloadNetworkType.Bg_Wifi, seconds = 1f, bytes = 4000)
        passSeconds(10)

        val byType = counts().associateBy { it.getInt("download_Network_Type") }
        val none = byType.getValue(DownloadNetworkType.Bg_None.ordinal)
        assertEquals(1, none.getInt("successCount"))
        assertEquals(10L, none.getLong("downloadContentLength"))
        val g4 = byType.getValue(DownloadNetworkType.Bg_4G.ordinal)
        assertEquals(2, g4.getInt("reqCount"))
        assertEquals(1, g4.getInt("successCount"))
        assertEquals(1, g4.getInt("failCount"))
        // Failed requests count toward duration and size: 2 + 1.5 = 3.5 s and 300 + 200 = 500
        // bytes.
        assertEquals(3.5, g4.getDouble("downloadDuration"), 1e-6)
        assertEquals(500L, g4.getLong("downloadContentLength"))
        val wifi = byType.getValue(DownloadNetworkType.Bg_Wifi.ordinal)
        assertEquals(1, wifi.getInt("reqCount"))
        assertEquals(0, wifi.getInt("failCount"))
        assertEquals(4000L, wifi.getLong("downloadContentLength"))
    }

    @Test
    fun classifiesFailedRequestsByTheirException() {
        reporter.start()
        download(DownloadNetworkType.Bg_Wifi, cause = UnknownHostException("cdn.example"))
        download(DownloadNetworkType.Bg_Wifi, cause = ServerCanceledException(404, 0))
        download(DownloadNetworkType.Bg_Wifi, cause = ServerCanceledException(404, 0))
        download(DownloadNetworkType.Bg_Wifi, cause = SocketTimeoutException("read"))
        download(DownloadNetworkType.Bg_Wifi, cause = IOException("disk full"))
        passSeconds(10)

        // UnknownHostException maps to CannotConnectHost, a ServerCanceledException with 404 to
        // _404NotFound, SocketTimeoutException to TimeOut, and any other IOException to Other.
        val errors = counts().single().getJSONObject("errorTypeCount")
        assertEquals(1, errors.getInt("CannotConnectHost"))
        assertEquals(2, errors.getInt("_404NotFound"))
        assertEquals(1, errors.getInt("TimeOut"))
        assertEquals(1, errors.getInt("Other"))
        // All five count as failures, whatever their class.
        assertEquals(5, counts().single().getInt("failCount"))
    }

    @Test
    fun reportsEachErrorStringOncePerAssetKey() {
        // No start() or passing time is needed here: a custom_error event is sent as soon as a new
        // pair arrives.
        reporter.incAssetKeyAndErrorString("hero.bundle", IOException("disk full"))
        reporter.incAssetKeyAndErrorString("hero.bundle", IOException("disk full"))
        reporter.incAssetKeyAndErrorString("hero.bundle", SocketTimeoutException("read timed out"))
        reporter.incAssetKeyAndErrorString("map.bundle", IOException("disk full"))
        reporter.incAssetKeyAndErrorString("map.bundle", IOException())

        // The repeated hero.bundle pair is sent once, the same message under another key counts as
        // new, and an exception with a null message sends nothing.
        val errors = sent("custom_error").map { it.getString("assetKey") to it.getString("errorString") }
        assertEquals(
            listOf(
                "hero.bundle" to "disk full",
                "hero.bundle" to "read timed out",
                "map.bundle" to "disk full"
            ),
            errors
        )
        assertEquals("stark-7", sent("custom_error").first().getString("appId"))
    }
}
