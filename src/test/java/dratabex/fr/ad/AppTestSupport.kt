package dratabex.fr.ad

import android.os.Looper
import dratabex.fr.ad.api.AdService
import dratabex.fr.ad.stub.StubApiServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Runs the stub API on loopback and points the app at it, as the start does.
 */
abstract class AppTestSupport {

    protected lateinit var server: StubApiServer

    @Before
    fun startServer() {
        server = StubApiServer().start()
        AdService.baseUrl = server.baseUrl
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Lets the main looper run the answers of background requests until [done] holds. */
    protected fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
