/*
 * Shows a web page in a full-screen WebView and fits it around the app's own radio player.
 * onCreate reads the target URL and title from the launching Intent, sets up the view and loads
 * the URL, rewriting podcast pages through normalizePodcastUrl first. After each finished page
 * load, four scripts are injected: a playback hook that calls back into PodcastBridge, CSS and DOM
 * changes that hide the site's own player bars, image-fit CSS, and forced image loading. Non-web
 * links, downloads and intent URIs leave the view through openExternal or startActivity, and back
 * navigation walks WebView history before closing the activity.
 */
package de.mivotro.radio

import android.annotation.SuppressLint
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
import java.util.Locale

class SitePageActivity : AppCompatActivity() {
    /**
     * Intent extra keys read in onCreate. A missing title falls back to the app name, and a
     * missing URL falls back to AppConfig.LIVE_URL.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
    }
    /**
     * Set once in onCreate. Every helper returns early while it is null, so nothing runs against a
     * view that doesn't exist yet.
     */
    private var webView: WebView? = null

    /**
     * Exposed to page scripts as window.MivoTroApp. Only methods marked with JavascriptInterface
     * can be called from JavaScript.
     */
    private inner class PodcastBridge {
        @JavascriptInterface
        fun onPodcastPlaybackStart() {
            // JavaScript interface calls arrive on a WebView background thread, so the stop
            // request is posted to the UI thread before the service is touched.
            runOnUiThread {
                RadioPlayerService.stop(this@SitePageActivity)
            }
        }
    }

    /**
     * Up in the action bar mirrors the back key: it steps back through page history while there is
     * any, otherwise it closes the activity. It always reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
            return true
        }
        finish()
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WebView is built in code and fills the window, so there is no layout resource to
        // keep in sync.
        val view = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        webView = view
        setContentView(view)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)
        setTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val url = intent.getStringExtra(EXTRA_URL) ?: AppConfig.LIVE_URL
        // Cookies are accepted globally. The third-party setting is per WebView, so it is applied
        // to this view specifically.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            // Lets page media start without a tap; the injected bridge then reports each start so
            // the radio can be stopped.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows unsupported, window.open and target=_blank links load into
            // this same view instead of a new window.
            setSupportMultipleWindows(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowContentAccess = true
            allowFileAccess = true
            // Insecure http subresources on https pages are blocked outright.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // A mobile browser string with the app's own token appended, so requests from this
            // view can be told apart from a plain mobile browser.
            userAgentString = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 MivoTroRadioApp/1.0"
        }
        // The name must match window.MivoTroApp in the script from injectPlaybackBridge. That
        // script checks for the object and swallows errors, so renaming only one side silently
        // disables the callback.
        view.addJavascriptInterface(PodcastBridge(), "MivoTroApp")
        view.webChromeClient = WebChromeClient()
        view.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true means the app
            // handled it. Blank and http(s) targets stay inside the view, mailto and tel go to
            // openExternal, and intent URIs are parsed and started. Any other scheme goes to
            // openExternal, which ignores it unless URLUtil accepts it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val target = request?.url?.toString().orEmpty()
                if (target.isBlank()) return false
                if (target.startsWith("http://") || target.startsWith("https://")) return false
                if (target.startsWith("mailto:") || target.startsWith("tel:")) {
                    openExternal(target)
                    return true
                }
                if (target.startsWith("intent://")) {
                    // A parse error and a missing receiving activity both land in onFailure, which
                    // shows the raw URI as a toast. The navigation is consumed either way.
                    runCatching {
                        // Only a browsable view may start: the page can't name a component.
                        startActivity(Intent.parseUri(target, Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        })
                    }.onFailure {
                        Toast.makeText(this@SitePageActivity, target, Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
                openExternal(target)
                return true
            }

            // Runs after each finished load. Every injected script guards itself with a window
            // flag or an element id, so repeated injection doesn't stack listeners or styles.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectPlaybackBridge()
                injectEmbeddedMobilePlayerHiding()
                injectImageFitCss()
                forceImageLoading()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Errors are only logged, for main-frame and subresource requests alike; nothing
                // is retried or shown to the user.
                Log.w("SitePageActivity", "WebView error: ${request?.url} / ${error?.description}")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Delegates to the default handling, which cancels the load, so pages with
                // certificate errors are not displayed.
                super.onReceivedSslError(view, handler, error)
            }
        }
        // Downloads are not saved in the app. The URL is passed to openExternal for another app to
        // handle, and blank URLs are dropped.
        view.setDownloadListener { downloadUrl, _, _, _, _ ->
            if (!downloadUrl.isNullOrBlank()) openExternal(downloadUrl)
        }
        // Only this starting URL passes through normalizePodcastUrl; later navigations inside the
        // view are loaded unchanged.
        view.loadUrl(normalizePodcastUrl(url))
    }

    /**
     * The media 'play' event doesn't bubble, so the script listens on document in the capture
     * phase to catch it from any audio or video element. It also wraps
     * HTMLMediaElement.prototype.play, so scripted starts notify before playback begins. One
     * playback can therefore call onPodcastPlaybackStart twice, which just repeats the stop
     * request.
     */
    private fun injectPlaybackBridge() {
        val view = webView ?: return
        val script = "(function(){\n" +
            "  try {\n" +
            "    if (window.__mivoTroPlaybackBridgeInstalled) return true;\n" +
            "    window.__mivoTroPlaybackBridgeInstalled = true;\n" +
            "\n" +
            "    const notify = function(){\n" +
            "      try {\n" +
            "        if (window.MivoTroApp && window.MivoTroApp.onPodcastPlaybackStart) {\n" +
            "          window.MivoTroApp.onPodcastPlaybackStart();\n" +
            "        }\n" +
            "      } catch (e) {}\n" +
            "    };\n" +
            "\n" +
            "    document.addEventListener('play', function(event){\n" +
            "      const el = event && event.target;\n" +
            "      if (el && (el.tagName === 'AUDIO' || el.tagName === 'VIDEO')) notify();\n" +
            "    }, true);\n" +
            "\n" +
            "    const origPlay = HTMLMediaElement.prototype.play;\n" +
            "    if (!HTMLMediaElement.prototype.__mivoTroWrapped) {\n" +
            "      HTMLMediaElement.prototype.__mivoTroWrapped = true;\n" +
            "      HTMLMediaElement.prototype.play = function(){\n" +
            "        notify();\n" +
            "        return origPlay.apply(this, arguments);\n" +
            "      };\n" +
            "    }\n" +
            "    return true;\n" +
            "  } catch (e) { return false; }\n" +
            "})();"
        // No callback is passed, so the script's return value is ignored. A failing script returns
        // false inside its own catch, and nothing else happens.
        view.evaluateJavascript(script, null)
    }

    /**
     * Hides the site's player bars in two ways. A style tag is added once per document, checked by
     * id, and hideOne sets inline important styles on each matching element. hideOne also pauses
     * any media element it hits, including every audio or video element with controls. hideBars
     * runs immediately and again after 150, 600 and 1500 ms to reach late-rendered elements, then
     * on DOM mutations, load and scroll. The observer and listeners are installed once per window
     * via a flag.
     */
    private fun injectEmbeddedMobilePlayerHiding() {
        val view = webView ?: return
        val script = "(function(){\n" +
            "  try {\n" +
            "    if (!document.getElementById('mivotro-hide-mobile-player-style')) {\n" +
            "      var style = document.createElement('style');\n" +
            "      style.id = 'mivotro-hide-mobile-player-style';\n" +
            "      style.textContent = [\n" +
            "        '.mobile-radio-bar, #mobileRadioBar, .phase6-sticky, .phase6-sticky.hidden, .mini-player, .miniplayer, .sticky-player, .audio-player-sticky, .player-sticky, .player-bar, .bottom-player, .floating-player, .radio-bar, .web-player, .player-dock {',\n" +
            "        'display:none !important;',\n" +
            "        'visibility:hidden !important;',\n" +
            "        'opacity:0 !important;',\n" +
            "        'pointer-events:none !important;',\n" +
            "        'height:0 !important;',\n" +
            "        'min-height:0 !important;',\n" +
            "        'max-height:0 !important;',\n" +
            "        'overflow:hidden !important;',\n" +
            "        'transform:translateY(200%) !important;',\n" +
            "        '}',\n" +
            "        'body, html{padding-bottom:0 !important; margin-bottom:0 !important;}'\n" +
            "      ].join('');\n" +
            "      (document.head || document.documentElement).appendChild(style);\n" +
            "    }\n" +
            "\n" +
            "    var selectors = [\n" +
            "      '#mobileRadioBar', '.mobile-radio-bar', '.phase6-sticky', '.mini-player', '.miniplayer', '.sticky-player', '.audio-player-sticky', '.player-sticky', '.player-bar', '.bottom-player', '.floating-player', '.radio-bar', '.web-player', '.player-dock',\n" +
            "      'audio[controls]', 'video[controls]'\n" +
            "    ];\n" +
            "\n" +
            "    var hideOne = function(el){\n" +
            "      if (!el) return;\n" +
            "      el.style.setProperty('display', 'none', 'important');\n" +
            "      el.style.setProperty('visibility', 'hidden', 'important');\n" +
            "      el.style.setProperty('opacity', '0', 'important');\n" +
            "      el.style.setProperty('pointer-events', 'none', 'important');\n" +
            "      el.style.setProperty('height', '0', 'important');\n" +
            "      el.style.setProperty('min-height', '0', 'important');\n" +
            "      el.style.setProperty('max-height', '0', 'important');\n" +
            "      el.style.setProperty('overflow', 'hidden', 'important');\n" +
            "      el.style.setProperty('transform', 'translateY(200%)', 'important');\n" +
            "      el.classList.remove('show','active','open','visible','is-visible');\n" +
            "      el.classList.add('hidden');\n" +
            "      if (el.pause) {\n" +
            "        try { el.pause(); } catch (e) {}\n" +
            "      }\n" +
            "    };\n" +
            "\n" +
            "    var hideBars = function(){\n" +
            "      selectors.forEach(function(selector){\n" +
            "        document.querySelectorAll(selector).forEach(hideOne);\n" +
            "      });\n" +
            "      ['mobileRadioBar','miniPlayer','playerBar','stickyPlayer'].forEach(function(id){\n" +
            "        hideOne(document.getElementById(id));\n" +
            "      });\n" +
            "    };\n" +
            "    hideBars();\n" +
            "    setTimeout(hideBars, 150);\n" +
            "    setTimeout(hideBars, 600);\n" +
            "    setTimeout(hideBars, 1500);\n" +
            "\n" +
            "    if (!window.__mivoTroHidePlayerObserverInstalled) {\n" +
            "      window.__mivoTroHidePlayerObserverInstalled = true;\n" +
            "      var target = document.documentElement || document.body;\n" +
            "      var options = { childList: true, subtree: true, attributes: true, attributeFilter: ['class', 'style', 'hidden'] };\n" +
            "      // hideBars writes class and style itself, so the observer is off while it runs.\n" +
            "      var observer = new MutationObserver(function(){ observer.disconnect(); hideBars(); observer.observe(target, options); });\n" +
            "      observer.observe(target, options);\n" +
            "      document.addEventListener('DOMContentLoaded', hideBars, true);\n" +
            "      window.addEventListener('load', hideBars, true);\n" +
            "      document.addEventListener('scroll', hideBars, true);\n" +
            "    }\n" +
            "    return true;\n" +
            "  } catch (e) { return false; }\n" +
            "})();"
        view.evaluateJavascript(script, null)
    }

    /**
     * Adds the cover-image CSS once per document, checked by element id. Images are scaled to fit
     * inside their box on a dark background rather than cropped, and cover images with an empty
     * src are hidden. The style is appended to document.head; if the document has no head, the
     * error is caught and no style is added.
     */
    private fun injectImageFitCss() {
        val view = webView ?: return
        val script = "(function(){\n" +
            "  try {\n" +
            "    if (document.getElementById('mivotro-image-fit-style')) return true;\n" +
            "    var style = document.createElement('style');\n" +
            "    style.id = 'mivotro-image-fit-style';\n" +
            "    style.textContent = [\n" +
            "      '.cover,.podcast-cover,.episode-cover{background:#0b0b0e !important;}',\n" +
            "      '.cover img,.podcast-cover img,.episode-cover img,.episode-card .cover img{',\n" +
            "      'object-fit:contain !important;',\n" +
            "      'object-position:center center !important;',\n" +
            "      'background:#0b0b0e !important;',\n" +
            "      'padding:8px !important;',\n" +
            "      'width:100% !important;',\n" +
            "      'height:100% !important;',\n" +
            "      'display:block !important;',\n" +
            "      '}',\n" +
            "      '.cover img[src=\"\"],.podcast-cover img[src=\"\"],.episode-cover img[src=\"\"]{visibility:hidden !important;}'\n" +
            "    ].join('');\n" +
            "    document.head.appendChild(style);\n" +
            "    return true;\n" +
            "  } catch (e) { return false; }\n" +
            "})();"
        view.evaluateJavascript(script, null)
    }

    /**
     * Switches lazy images to eager and copies data-src into src for lazy images that have no src.
     * Cover images get data-src whenever it differs from src. This runs once per finished load, so
     * images added to the page later are not touched.
     */
    private fun forceImageLoading() {
        val view = webView ?: return
        val script = "(function(){\n" +
            "  try {\n" +
            "    document.querySelectorAll('img[loading=\"lazy\"]').forEach(function(img){\n" +
            "      img.loading = 'eager';\n" +
            "      img.removeAttribute('loading');\n" +
            "      if (img.dataset && img.dataset.src && !img.src) {\n" +
            "        img.src = img.dataset.src;\n" +
            "      }\n" +
            "    });\n" +
            "    document.querySelectorAll('.cover img').forEach(function(img){\n" +
            "      if (img.dataset && img.dataset.src && img.src !== img.dataset.src) {\n" +
            "        img.src = img.dataset.src;\n" +
            "      }\n" +
            "    });\n" +
            "    return true;\n" +
            "  } catch (e) { return false; }\n" +
            "})();"
        view.evaluateJavascript(script, null)
    }

    /**
     * A blank URL is replaced by AppConfig.LIVE_URL. Only URLs whose host ends with the configured
     * suffix and whose path ends with /podcast.php are rewritten; any other URL, including one
     * that fails to parse, is returned as given. For example, /podcast.php?id=5 becomes
     * /podcast.php?id=5&no_mobile_shell=1.
     */
    private fun normalizePodcastUrl(url: String): String {
        if (url.isBlank()) return AppConfig.LIVE_URL
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        // The host is lowercased before the suffix check, so mixed-case hosts still match.
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val path = uri.encodedPath.orEmpty()
        if (!host.endsWith("station.example") || !path.endsWith("/podcast.php")) return url
        // getQueryParameter reads only the first value. A URL whose no_mobile_shell is anything
        // other than 1 gets a second copy appended rather than replaced.
        return if (uri.getQueryParameter("no_mobile_shell") == "1") {
            url
        } else {
            uri.buildUpon().appendQueryParameter("no_mobile_shell", "1").build().toString()
        }
    }

    /**
     * Only URLs that URLUtil treats as valid, plus mailto and tel, are passed on; anything else
     * returns silently. If no app can handle the view Intent, the URL is shown in a toast instead.
     */
    private fun openExternal(url: String) {
        if (!URLUtil.isValidUrl(url) && !url.startsWith("mailto:") && !url.startsWith("tel:")) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) view.goBack() else super.onBackPressed()
    }

    /**
     * Loading is stopped before the view is destroyed, and both happen before super.onDestroy.
     */
    override fun onDestroy() {
        webView?.apply {
            stopLoading()
            destroy()
        }
        super.onDestroy()
    }
}
