/*
 * The start: Robolectric is the app's host. This starts the stub server from stubs/, creates
 * MainActivity (create, start, resume) so the app's own classes run, and prints what came up.
 * Run it with: mvn -q -Pstart test
 */
package app.vellania

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer().start().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
            val web = webOf(activity)
            Thread.sleep(3000)
            ShadowLooper.idleMainLooper()
            val bridge = shadowOf(web).getJavascriptInterface("Native") as Bridge?
            println("Loaded URL: " + shadowOf(web).lastLoadedUrl)
            println("Native bridge present: " + (bridge != null))
            println("Bridge.status(): " + bridge?.status())
            println("Bridge.listInfo(): " + bridge?.listInfo())
            println("Bridge.serverInfo(): " + bridge?.serverInfo())
        }
    }
}
