/*
 * Shows the station's podcast page in a full-screen WebView and links its audio to the app's radio
 * player. onCreate builds and configures the view, takes the start URL from the intent or
 * AppConfig, normalizes it and loads it. The WebViewClient keeps http(s) navigation inside the
 * view and hands other schemes to openExternal or to a parsed intent. After each finished page,
 * three scripts are injected: one reports media playback through PodcastBridge, which stops
 * RadioPlayerService; one adds cover-image styles; one forces lazy images to load. Back presses
 * walk the WebView history, and onDestroy tears the view down.
 */
package de.mivotro.radio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PodcastWebActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate; the later methods check isInitialized so they do nothing
     * if the field was never set.
     */
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(webView)

        // Callers pass the page address under EXTRA_URL; without it the activity opens
        // AppConfig.PODCAST_URL.
        val url = intent.getStringExtra(EXTRA_URL) ?: AppConfig.PODCAST_URL
        val targetUrl = normalizePodcastUrl(url)

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so this call can only come after the
        // view exists.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            // Lets the page start audio without a tap; such playback still goes through the
            // injected bridge and stops the radio service.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowContentAccess = true
            allowFileAccess = true
            // An HTTPS page will not load any HTTP subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 MivoTroRadioApp/1.0"
        }

        // Registered before loadUrl so the first page already sees the bridge object that the
        // injected playback script calls.
        webView.addJavascriptInterface(PodcastBridge(), "MivoTroApp")

        webView.webChromeClient = WebChromeClient()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Normalizing here only affects the blank and prefix checks below; returning false
                // lets the WebView load the request as it came.
                val requestedUrl = normalizePodcastUrl(request?.url?.toString().orEmpty())

                if (requestedUrl.isBlank()) return false

                return when {
                    requestedUrl.startsWith("http://") || requestedUrl.startsWith("https://") -> {
                        // Keep web navigation inside the WebView.
                        false
                    }
                    requestedUrl.startsWith("mailto:") || requestedUrl.startsWith("tel:") -> {
                        openExternal(requestedUrl)
                        true
                    }
                    requestedUrl.startsWith("intent://") -> {
                        runCatching {
                            // Only a browsable view may start: the page can't name a component.
                            val intent = Intent.parseUri(requestedUrl, Intent.URI_INTENT_SCHEME).apply {
                                addCategory(Intent.CATEGORY_BROWSABLE)
                                component = null
                                selector = null
                            }
                            startActivity(intent)
                        }.onFailure {
                            Toast.makeText(this@PodcastWebActivity, requestedUrl, Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    else -> {
                        openExternal(requestedUrl)
                        true
                    }
                }
            }

            // This can run more than once per document, which is why each injected script either
            // guards itself or is harmless to repeat.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectPlaybackBridge()
                injectImageFitCss()
                forceImageLoading()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Log.w("PodcastWebActivity", "WebView error: ${request?.url} / ${error?.description}")
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The base implementation cancels the load, so a page with a certificate error is
                // not shown.
                super.onReceivedSslError(view, handler, error)
            }
        }

        // Downloads are not saved by the WebView; any non-blank download URL goes to openExternal,
        // which hands it to another app.
        webView.setDownloadListener { downloadUrl, _, _, _, _ ->
            if (!downloadUrl.isNullOrBlank()) {
                openExternal(downloadUrl)
            }
        }

        webView.loadUrl(targetUrl)
    }

    /**
     * The script installs two hooks: a capture-phase 'play' listener, since media play events do
     * not bubble, and a wrapper around HTMLMediaElement.play. One playback can call notify from
     * both, so the native bridge may run twice.
     */
    private fun injectPlaybackBridge() {
        // Both guard flags live on the page's window and prototype, so a new document gets the
        // hooks again while a repeat call on the same document does nothing.
        if (!::webView.isInitialized) return
        val script = """
            (function(){
              try {
                if (window.__mivoTroPlaybackBridgeInstalled) return true;
                window.__mivoTroPlaybackBridgeInstalled = true;

                const notify = function(){
                  try {
                    if (window.MivoTroApp && window.MivoTroApp.onPodcastPlaybackStart) {
                      window.MivoTroApp.onPodcastPlaybackStart();
                    }
                  } catch (e) {}
                };

                document.addEventListener('play', function(event){
                  const el = event && event.target;
                  if (el && (el.tagName === 'AUDIO' || el.tagName === 'VIDEO')) notify();
                }, true);

                const origPlay = HTMLMediaElement.prototype.play;
                if (!HTMLMediaElement.prototype.__mivoTroWrapped) {
                  HTMLMediaElement.prototype.__mivoTroWrapped = true;
                  HTMLMediaElement.prototype.play = function(){
                    notify();
                    return origPlay.apply(this, arguments);
                  };
                }
                return true;
              } catch (e) { return false; }
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }

    /**
     * The fixed style id makes repeat injection a no-op, and the empty-src rule hides cover images
     * that have no source yet.
     */
    private fun injectImageFitCss() {
        if (!::webView.isInitialized) return
        val script = """
            (function(){
              try {
                if (document.getElementById('mivotro-image-fit-style')) return true;
                var style = document.createElement('style');
                style.id = 'mivotro-image-fit-style';
                style.textContent = [
                  '.cover,.podcast-cover,.episode-cover{background:#0b0b0e !important;}',
                  '.cover img,.podcast-cover img,.episode-cover img,.episode-card .cover img{',
                  'object-fit:contain !important;',
                  'object-position:center center !important;',
                  'background:#0b0b0e !important;',
                  'padding:8px !important;',
                  'width:100% !important;',
                  'height:100% !important;',
                  'display:block !important;',
                  '}',
                  '.cover img[src=""],.podcast-cover img[src=""],.episode-cover img[src=""]{visibility:hidden !important;}'
                ].join('');
                document.head.appendChild(style);
                return true;
              } catch (e) { return false; }
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }

    /**
     * Lazy images are switched to eager loading, and their data-src is copied into src when src is
     * empty. Cover images are also pointed at data-src whenever the two differ.
     */
    private fun forceImageLoading() {
        if (!::webView.isInitialized) return
        val script = """
            (function(){
              try {
                document.querySelectorAll('img[loading="lazy"]').forEach(function(img){
                  img.loading = 'eager';
                  img.removeAttribute('loading');
                  if (img.dataset && img.dataset.src && !img.src) {
                    img.src = img.dataset.src;
                  }
                });
                document.querySelectorAll('.cover img').forEach(function(img){
                  if (img.dataset && img.dataset.src && img.src !== img.dataset.src) {
                    img.src = img.dataset.src;
                  }
                });
                return true;
              } catch (e) { return false; }
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }

    // Makes sure podcast page URLs carry no_mobile_shell=1.
    private fun normalizePodcastUrl(url: String): String {
        // For example, a blank value gives AppConfig.PODCAST_URL and an unparsable one is returned
        // unchanged.
        if (url.isBlank()) return AppConfig.PODCAST_URL
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        val host = uri.host?.lowercase().orEmpty()
        val path = uri.encodedPath.orEmpty()

        // Only a host ending in station.example with a path ending in /podcast.php is changed;
        // every other URL passes through as given.
        if (!host.endsWith("station.example") || !path.endsWith("/podcast.php")) {
            return url
        }

        return if (uri.getQueryParameter("no_mobile_shell") == "1") {
            url
        } else {
            uri.buildUpon()
                .appendQueryParameter("no_mobile_shell", "1")
                .build()
                .toString()
        }
    }

    private fun openExternal(url: String) {
        // Anything that is neither a URL that URLUtil accepts nor mailto/tel is silently dropped.
        if (!URLUtil.isValidUrl(url) && !url.startsWith("mailto:") && !url.startsWith("tel:")) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            // When no app can handle the URL, the user sees the URL in a toast instead of a crash.
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first steps through the page history and leaves the activity only when there is
        // none left.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            // Loading is stopped and the view destroyed before super.onDestroy, so no page keeps
            // running or calling the bridge after the activity ends.
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }

    private inner class PodcastBridge {
        @JavascriptInterface
        fun onPodcastPlaybackStart() {
            // JavaScript interface calls come in on a WebView background thread, so the service
            // stop is posted to the UI thread.
            runOnUiThread {
                RadioPlayerService.stop(this@PodcastWebActivity)
            }
        }
    }

    companion object {
        const val EXTRA_URL = "url"
    }
}
