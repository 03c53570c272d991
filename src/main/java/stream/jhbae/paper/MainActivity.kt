/*
 * Runs a single web app inside a full-screen WebView and lets the WebView load pages only from its
 * own host, handing other links to external apps. onCreate builds the view tree, configures the
 * WebView and its two clients, then restores saved state or loads a deep link or the home page.
 * The chrome client's file chooser hands its callback to onActivityResult through fileCb under
 * request code 7. Its full-screen video views swap places with the WebView, tracked by fullView
 * and fullCb. A JavaScript bridge lets the page save base64 data into Downloads and read the app's
 * version name.
 */
package stream.jhbae.paper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * Pending file-chooser callback: set in onShowFileChooser, answered and cleared in
     * onActivityResult or when the chooser fails to launch.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null only while a full-screen custom view is shown, and onBackPressed relies on this to
     * leave full screen first.
     */
    private var fullView: View? = null
    private var fullCb: WebChromeClient.CustomViewCallback? = null

    private val home = "https://viewer.example/"
    private val host = "viewer.example"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        root = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.bg)) }
        web = WebView(this).apply {
            setBackgroundColor(getColor(R.color.bg))
        }
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            builtInZoomControls = false
            setSupportZoom(false)
            // Appends to the platform default user agent instead of replacing it.
            userAgentString = "$userAgentString JHPaperApp/1"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        web.addJavascriptInterface(Bridge(), "JHPApp")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                // Returning false lets the WebView load same-host URLs itself. Any other host,
                // including a null one, is offered to other apps, and runCatching absorbs the
                // error when no app can open it.
                if (u.host == host) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }   // 외부 링크는 다른 앱으로
                return true
            }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame failures replace the page, and subresource errors are ignored;
                // the home base URL makes the page's retry button resolve against the site.
                if (r.isForMainFrame) {
                    v.loadDataWithBaseURL(home, offline(e.description.toString()), "text/html", "utf-8", null)
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // Any earlier request still waiting is answered with null before the new callback
                // is tracked.
                fileCb?.onReceiveValue(null); fileCb = cb
                val i = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/pdf")
                return runCatching {
                    // Returning true tells the WebView the app will answer cb; if the chooser
                    // cannot start, fileCb is dropped and false is returned.
                    startActivityForResult(Intent.createChooser(i, "PDF 선택"), 7); true
                }.getOrElse { fileCb = null; false }
            }
            override fun onShowCustomView(view: View, cb: CustomViewCallback) {
                // The custom view is stacked over the WebView, which is hidden until
                // onHideCustomView restores it.
                fullView = view; fullCb = cb; root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                web.visibility = View.GONE
            }
            override fun onHideCustomView() {
                fullView?.let { root.removeView(it) }; fullView = null
                fullCb?.let { fullCb = null; it.onCustomViewHidden() }
                web.visibility = View.VISIBLE
            }
        }

        if (saved != null) {
            web.restoreState(saved)
        } else {
            // 같은 호스트의 https 딥링크면 그 주소로, 아니면 홈으로
            val deep = intent?.data?.takeIf { it.scheme == "https" && it.host == host }?.toString()
            web.loadUrl(deep ?: home)
        }
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Deep links that are not https on this host are ignored, leaving the current page in place.
        i.data?.takeIf { it.scheme == "https" && it.host == host }?.let { web.loadUrl(it.toString()) }
    }

    @Deprecated("Activity 기본 back 처리")
    override fun onBackPressed() {
        // Leaving full screen takes priority over any page or history navigation.
        if (fullView != null) { web.webChromeClient?.onHideCustomView(); return }
        // 1) 페이지 JS → 2) WebView 히스토리 → 3) 앱 종료
        web.evaluateJavascript(
            "(window.__jhpBack && window.__jhpBack()) ? 1 : 0"
        ) { r ->
            if (r == "1") return@evaluateJavascript
            // evaluateJavascript reports the expression's value as JSON text, so r is "1" only
            // when the page's __jhpBack returned a truthy value. With no handler it is "0", and
            // WebView history is used, finishing the activity when history is empty.
            if (web.canGoBack()) web.goBack() else finish()
        }
    }

    @Deprecated("파일 선택 결과")
    override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        super.onActivityResult(req, code, data)
        // Cancellation or a result without data sends null, which tells the page that nothing was
        // chosen.
        if (req == 7) {
            fileCb?.onReceiveValue(
                if (code == RESULT_OK) data?.data?.let { arrayOf(it) } else null
            )
            fileCb = null
        }
    }

    /**
     * Pairs with restoreState in onCreate so the page history survives activity recreation.
     */
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); web.saveState(out) }
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    /**
     * Every "<" is stripped from the error text so it cannot open a tag inside this page; the
     * retry button simply reloads home.
     */
    private fun offline(msg: String) = """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
        <body style="background:#1f2023;color:#e6e7e9;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:90vh;gap:14px">
        <div style="font-size:20px;font-weight:700;color:#f5a524">JHPaper</div><div>서버에 연결하지 못했습니다</div>
        <div style="color:#9a9c9f;font-size:13px">${msg.replace("<","")}</div>
        <button onclick="location.href='$home'" style="background:#f5a524;color:#1f2023;border:0;border-radius:8px;padding:10px 22px;font-size:16px">다시 시도</button></body>"""

    /** 페이지(JS)가 JHPApp.saveFile(name,mime,base64) 로 호출 → Download/JHPaper 저장. */
    inner class Bridge {
        /**
         * Bridge methods are not called on the UI thread, hence runOnUiThread for toasts. A null
         * insert or stream hits !! and, like a bad base64 string, ends in the catch block, which
         * shows the error and returns false to the page.
         */
        @JavascriptInterface
        fun saveFile(name: String, mime: String, b64: String): Boolean {
            val activity = this@MainActivity
            return try {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/JHPaper")
                }
                val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
                // With Base64.DEFAULT the page may send standard base64 with or without
                // line breaks; malformed input throws and takes the failure path.
                activity.contentResolver.openOutputStream(uri)!!.use { it.write(Base64.decode(b64, Base64.DEFAULT)) }
                activity.runOnUiThread {
                    Toast.makeText(activity, "Download/JHPaper/$name 에 저장했습니다", Toast.LENGTH_LONG).show()
                }
                true
            } catch (e: Throwable) {
                activity.runOnUiThread { Toast.makeText(activity, "저장 실패: ${e.message}", Toast.LENGTH_LONG).show() }
                false
            }
        }
        /** 앱 버전 이름(없으면 빈 문자열). */
        @JavascriptInterface
        @Throws(PackageManager.NameNotFoundException::class)
        fun version(): String {
            // A null versionName becomes an empty string.
            @Suppress("DEPRECATION")
            return this@MainActivity.packageManager.getPackageInfo(this@MainActivity.packageName, 0).versionName ?: ""
        }
    }
}
