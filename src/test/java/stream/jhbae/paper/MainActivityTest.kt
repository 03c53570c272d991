/*
 * Drives MainActivity through Robolectric and checks its WebView viewer from the outside: what it
 * loads at launch and on deep links, which links leave the app, the offline page, the PDF file
 * chooser, fullscreen video, back handling, the JHPApp bridge and cookie flushing. Each test
 * builds the activity with launch, reaches its WebView through webOf and its shadow, then calls
 * the clients and bridge directly with fake requests, errors and chooser parameters. A shadowed
 * CookieManager counts flushes in one test.
 */
package stream.jhbae.paper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.webkit.*
import java.io.ByteArrayOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast

/** Counts CookieManager.flush(), which Robolectric's cookie manager ignores. */
@Implements(CookieManager::class)
class CountingCookieManager {
    /**
     * The shadow's state lives in the companion because Robolectric calls the static getInstance,
     * so flushes is shared across tests and must be reset before counting.
     */
    companion object {
        var flushes = 0
        /**
         * Overriding flush is the only change from Robolectric's cookie manager, so cookie
         * behaviour is otherwise unchanged while each flush adds one.
         */
        private val manager = object : RoboCookieManager() { override fun flush() { flushes++ } }
        /**
         * Replaces CookieManager.getInstance so that MainActivity receives the counting manager.
         */
        @JvmStatic @Implementation fun getInstance(): CookieManager = manager
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page the activity loads when no usable deep link is given, and the base URL the offline
     * page is expected to use.
     */
    private val home = "https://viewer.example/"

    /**
     * A link turns into an ACTION_VIEW intent; without one a plain ACTION_MAIN is used. setup runs
     * the activity through create, start and resume, so the WebView has already loaded its first
     * URL.
     */
    private fun launch(link: String? = null) = Robolectric.buildActivity(
        MainActivity::class.java, link?.let { view(it) } ?: Intent(Intent.ACTION_MAIN)).setup()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Only the URL and main-frame flag vary; the other fields are fixed because the client code
     * under test is only exercised by these two.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Fetches the object the activity registered on its WebView under the name JHPApp, so bridge
     * methods can be called without running page script.
     */
    private fun bridge(a: Activity) = shadowOf(webOf(a)).getJavascriptInterface("JHPApp") as MainActivity.Bridge

    @Test
    fun launchOpensTheViewer() {
        val a = launch().get()
        val web = webOf(a)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        web.settings.run { assertTrue(javaScriptEnabled && domStorageEnabled && !supportZoom()) }
        assertTrue(web.settings.userAgentString.endsWith(" JHPaperApp/1"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        val background = TypedValue().also { a.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertEquals(0xff1f2023.toInt(), background.data)
        assertNotNull(a.getDrawable(a.applicationInfo.icon))
    }

    @Test
    fun deepLinksOpenInTheViewer() {
        // newIntent on a running activity must replace the loaded page, and the manifest must
        // route a browsable tap on such a link to MainActivity.
        val c = launch("https://viewer.example/doc/1")
        val web = shadowOf(webOf(c.get()))
        assertEquals("https://viewer.example/doc/1", web.lastLoadedUrl)
        c.newIntent(view("https://viewer.example/doc/2"))
        assertEquals("https://viewer.example/doc/2", web.lastLoadedUrl)
        val tapped = view("https://viewer.example/doc/3").addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, c.get().packageManager.resolveActivity(tapped, 0)!!.activityInfo.name)
    }

    @Test
    fun deepLinksForOtherHostsOrSchemesAreIgnored() {
        // A subdomain of the viewer host and the http scheme are both rejected, at launch and
        // through newIntent, leaving home loaded.
        assertEquals(home, shadowOf(webOf(launch("https://sub.viewer.example/doc/1").get())).lastLoadedUrl)
        assertEquals(home, shadowOf(webOf(launch("http://viewer.example/doc/1").get())).lastLoadedUrl)
        val c = launch()
        c.newIntent(view("https://other.example/doc/1"))
        c.newIntent(view("http://viewer.example/doc/1"))
        assertEquals(home, shadowOf(webOf(c.get())).lastLoadedUrl)
    }

    @Test
    fun linksToOtherHostsLeaveTheApp() {
        val a = launch().get()
        val web = webOf(a)
        val client = shadowOf(web).webViewClient
        // Returning false lets the WebView load same-host links itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://viewer.example/doc/1", true)))
        assertNull(shadowOf(a).nextStartedActivity)
        // For another host the client returns true and hands the URL to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x", true)))
        assertTrue(shadowOf(a).nextStartedActivity.filterEquals(view("https://other.example/x")))
    }

    @Test
    fun mainFrameErrorShowsTheOfflinePage() {
        val web = webOf(launch().get())
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            // The check further down expects the page text to contain this description without its
            // '<'.
            override fun getDescription() = "net::<ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource must not replace the page; only the main-frame error below
        // loads the offline page, which reloads home when retried.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://viewer.example/app.js", false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        shadowOf(web).webViewClient.onReceivedError(web, request(home, true), error)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals(home, page.baseUrl)
        assertTrue(page.data.contains("net::ERR_NAME_NOT_RESOLVED") && page.data.contains("location.href='$home'"))
    }

    @Test
    fun pickedPdfReachesThePage() {
        val a = launch().get()
        val web = webOf(a)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val got = mutableListOf<List<Uri>?>()
        // Each call hands the chooser a fresh callback that appends whatever it receives, so got
        // records every callback's outcome in order.
        val choose = { shadowOf(web).webChromeClient.onShowFileChooser(web, { got += it?.toList() }, params) }
        // The second call arrives while the first is still pending, which must answer the first
        // callback with null; hence the leading null in the expected list.
        choose(); choose()
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(7, chooser.requestCode)
        // The chooser wraps the actual pick intent in EXTRA_INTENT, which must ask only for
        // openable PDF content.
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(pick.filterEquals(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")))
        val doc = Uri.parse("content://docs/1")
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(doc))
        choose()
        // A cancelled result answers the third callback with null.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(doc), null), got)
    }

    @Test
    fun backLeavesFullscreenVideo() {
        val a = launch().get()
        val web = webOf(a)
        val video = View(a)
        var hidden = 0
        // The custom view is added beside the WebView, which is hidden; the callback counts how
        // often the activity asks the page to leave fullscreen.
        shadowOf(web).webChromeClient.onShowCustomView(video) { hidden++ }
        assertSame(web.parent, video.parent)
        assertEquals(View.GONE, web.visibility)
        a.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun backAsksThePageThenHistoryThenFinishes() {
        val a = launch().get()
        val web = shadowOf(webOf(a))
        web.pushEntryToHistory(home)
        web.pushEntryToHistory("https://viewer.example/doc/1")
        // Back first runs script in the page and waits for its answer: "1" means the page handled
        // it, "0" falls through to WebView history, and with no history left the activity
        // finishes.
        val back = { answer: String -> a.onBackPressed(); web.lastEvaluatedJavascriptCallback.onReceiveValue(answer) }
        back("1")
        assertEquals(0, web.goBackInvocations)
        back("0")
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        back("0")
        assertTrue(a.isFinishing)
    }

    @Test
    fun saveFileWritesToDownloadJHPaper() {
        val a = launch().get()
        val written = ByteArrayOutputStream()
        // The output stream stands in for the item the first insert into downloads is expected to
        // create.
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), written)
        assertTrue(bridge(a).saveFile("a.pdf", "application/pdf", Base64.encodeToString("%PDF".toByteArray(), Base64.DEFAULT)))
        assertEquals("%PDF", written.toString())
        assertEquals("Download/JHPaper", shadowOf(a.contentResolver).insertStatements[0].contentValues.getAsString("relative_path"))
        assertEquals("Download/JHPaper/a.pdf 에 저장했습니다", ShadowToast.getTextOfLatestToast())
        // "%%%" is not valid Base64, so saving fails, returns false and shows the failure toast.
        assertFalse(bridge(a).saveFile("b.pdf", "application/pdf", "%%%"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("저장 실패: "))
    }

    @Test
    fun versionIsTheManifestsVersionName() {
        assertEquals("1", bridge(launch().get()).version())
    }

    @Test
    @Config(shadows = [CountingCookieManager::class])
    fun recreateRestoresThePageAndPauseFlushesCookies() {
        val c = launch("https://viewer.example/doc/1")
        shadowOf(webOf(c.get())).pushEntryToHistory("https://viewer.example/doc/2")
        // Reset here so that only flushes caused by recreate are counted; the pause inside
        // recreate must flush exactly once.
        CountingCookieManager.flushes = 0
        c.recreate()
        assertEquals(1, CountingCookieManager.flushes)
        // Recreating restores the saved WebView state, so the page last pushed to history is
        // loaded again rather than the deep link.
        assertEquals("https://viewer.example/doc/2", shadowOf(webOf(c.get())).lastLoadedUrl)
    }
}
