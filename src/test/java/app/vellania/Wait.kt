package app.vellania

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, for work that the app does on its own threads. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(50)
    }
    assertTrue("timed out waiting for $what", cond())
}

/** Waits until no list or sync thread of the app is left running into the next test. */
fun waitForAppThreads() = waitFor("the app's background threads") {
    Thread.getAllStackTraces().keys.none { it.name.startsWith("vellania-") || it.name == "ornek-own-list" }
}

/** The WebView that MainActivity sets as its content. */
fun webOf(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
