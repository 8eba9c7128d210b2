/*
 * Starts the launcher activity as the device would, against the stub API, and saves a picture of
 * its window. The launcher is read from the manifest rather than named, so the test follows
 * whichever activity the manifest declares.
 */
package dratabex.fr.ad

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the stub API on loopback, the manifest's MAIN/LAUNCHER activity in Robolectric, and a
 * picture of its window in target/home.png. Run with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestSupport() {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup runs create, start, resume and visible, so the window is laid out and has a size
        // before it is drawn.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        val root = activity.window.decorView
        // Native graphics mode makes the draw produce real pixels. A width or height of zero would
        // make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory the test runs in.
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} started on ${server.baseUrl}; its window is in ${file.absolutePath}")
    }
}
