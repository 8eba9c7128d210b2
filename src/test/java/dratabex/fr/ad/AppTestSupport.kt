/*
 * Base class for the app tests. The stub API starts before each test, with AdService pointed at
 * it, and stops after each test. awaitUntil drives the main looper while background requests
 * answer, so tests wait on visible results instead of fixed delays.
 */
package dratabex.fr.ad

import android.os.Looper
import dratabex.fr.ad.api.AdService
import dratabex.fr.ad.stub.StubApiServer
import org.junit.After
import com.squareup.picasso.PicassoProvider
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the stub API on loopback and points the app at it, as the start does.
 */
abstract class AppTestSupport {

    protected lateinit var server: StubApiServer

    @Before
    fun startServer() {
        // The phone's part: installing the manifest's provider, from which Picasso takes its context.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "dratabex.fr.ad.com.squareup.picasso")
        server = StubApiServer().start()
        // Set before any screen is built, so every request in the test goes to the stub.
        AdService.baseUrl = server.baseUrl
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Lets the main looper run the answers of background requests until [done] holds; its clock
     * moves on too, for the work that is posted with a delay (Picasso's batches).
     */
    protected fun awaitUntil(done: () -> Boolean) {
        // The deadline is 10 seconds of real time. Once it passes with done still false, check
        // throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Sleeping gives the background threads real time to answer before the next round.
            Thread.sleep(20)
        }
    }
}
