package stream.jhbae.paper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WebView that MainActivity puts in its content view. */
fun webOf(a: Activity): WebView =
    (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** The start: `mvn -q test -Dtest=Start [-Dlink=URL]` opens the app as its launcher icon or a tapped link would. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without -Dlink, the app starts as the launcher icon would. With it, the app starts as a
        // tapped link would.
        val link = System.getProperty("link")
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The printed URL shows which page the start intent led to.
        println(shadowOf(webOf(activity)).lastLoadedUrl)
    }
}
