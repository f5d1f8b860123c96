package de.mivotro.radio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ImpressumActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadImpressum starts the thread whose UI callback uses it.
     */
    private lateinit var webView: WebView

    /**
     * The action-bar up arrow just closes this screen rather than navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.impressum)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The WebView fills the whole content view; no layout resource is inflated.
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(webView)

        with(webView.settings) {
            // The generated page has no scripts, and its only interactive element is a plain link
            // that shouldOverrideUrlLoading handles.
            javaScriptEnabled = false
            domStorageEnabled = false
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            allowContentAccess = true
            allowFileAccess = false
        }

        webView.webChromeClient = WebChromeClient()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                // A null request or URL turns into an empty string, which the next check hands
                // back to the WebView.
                val url = request?.url?.toString().orEmpty()

                // Returning false lets the WebView load the request itself.
                if (url.isBlank()) return false

                // The page's back button links to this pseudo-URL
                if (url == "app://back") {
                    finish()
                    return true
                }

                // Links with these schemes never load inside this WebView. For example, an https
                // link in a card opens in whatever app handles it, usually the browser.
                if (
                    url.startsWith("http://") ||
                    url.startsWith("https://") ||
                    url.startsWith("mailto:") ||
                    url.startsWith("tel:")
                ) {
                    openExternal(url)
                    return true
                }

                // Any other scheme is left for the WebView to handle.
                return false
            }
        }

        // Called after the WebView is created and configured, because the background thread's
        // callback loads into it.
        loadImpressum()
    }

    /**
     * Network access and parsing run on a plain thread, so onCreate returns without waiting.
     * Catching Throwable means IO errors, HTTP errors and malformed JSON all yield the fallback
     * page rather than an empty view.
     */
    private fun loadImpressum() {
        Thread {
            val html = try {
                fetchAndBuildHtml()
            } catch (e: Throwable) {
                buildFallbackHtml()
            }

            // The WebView may only be touched on the UI thread, hence the hop back before loading.
            runOnUiThread {
                // With BASE_URL as the base, the document gets the site's origin and relative
                // links or images resolve against it, so a relative link arrives in
                // shouldOverrideUrlLoading as an https URL.
                webView.loadDataWithBaseURL(
                    AppConfig.BASE_URL,
                    html,
                    "text/html",
                    "utf-8",
                    null
                )
            }
        }.start()
    }

    /**
     * Blocks until the whole body is read, so it must run off the main thread. The body is read as
     * UTF-8 and parsed as one JSON object. An HTTP error status makes inputStream throw, which
     * loadImpressum catches.
     */
    private fun fetchAndBuildHtml(): String {
        val connection = (URL(AppConfig.CONTENT_JSON_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }

        val json = BufferedReader(
            InputStreamReader(connection.inputStream, Charsets.UTF_8)
        ).use { reader ->
            JSONObject(reader.readText())
        }

        // A missing "impressum" object or "cards" array becomes an empty one instead of throwing.
        // Valid but sparse JSON therefore still renders, with the page title falling back to the
        // resource string and buildHtml supplying its default card.
        val impressum = json.optJSONObject("impressum") ?: JSONObject()
        val pageTitle = impressum.optString("page_title", getString(R.string.impressum))
        val cards = impressum.optJSONArray("cards") ?: JSONArray()

        return buildHtml(pageTitle, cards)
    }

    /**
     * Builds the same title/text card shape the JSON would supply, so the fallback goes through
     * buildHtml unchanged.
     */
    private fun buildFallbackHtml(): String {
        val fallbackCards = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("title", this@ImpressumActivity.getString(R.string.impressum))
                    put("text", this@ImpressumActivity.getString(R.string.impressum_fallback_text))
                }
            )
        }

        return buildHtml(getString(R.string.impressum), fallbackCards)
    }

    /**
     * Produces a complete HTML document: a hero block with the escaped title, the intro text and
     * the back link, then one article per usable card.
     */
    private fun buildHtml(pageTitle: String, cards: JSONArray): String {
        // If no card yields output, because the array is empty or has no objects, ifBlank
        // substitutes one card made from the resource strings.
        val cardsHtml = buildString {
            for (i in 0 until cards.length()) {
                // Array entries that are not JSON objects are skipped silently.
                val card = cards.optJSONObject(i) ?: continue
                val title = escapeHtml(card.optString("title", ""))
                // "text" wins, and "html" is read only when "text" is absent. Either value is
                // escaped by formatText, so tags in it show up as literal text rather than markup.
                val bodyRaw = card.optString("text", card.optString("html", ""))
                val body = formatText(bodyRaw.trim())

                append(
                    """
                    <article class="card">
                      <h2>$title</h2>
                      <div class="richtext-inline">$body</div>
                    </article>
                    """.trimIndent()
                )
            }
        }.ifBlank {
            """
            <article class="card">
              <h2>${escapeHtml(getString(R.string.impressum))}</h2>
              <div class="richtext-inline">${formatText(getString(R.string.impressum_fallback_text))}</div>
            </article>
            """.trimIndent()
        }

        // The stylesheet is inline because the document is loaded from a string, not from files on
        // the site. Every value placed in the template goes through escapeHtml, except cardsHtml,
        // which is already assembled from escaped pieces.
        return """
            <!DOCTYPE html>
            <html lang="de">
            <head>
              <meta charset="UTF-8">
              <meta name="viewport" content="width=device-width, initial-scale=1.0">
              <title>${escapeHtml(pageTitle)}</title>
              <style>
                :root {
                  --bg: #0b0b0d;
                  --card: rgba(20, 20, 25, 0.88);
                  --line: rgba(255,255,255,0.1);
                  --text: #f6f7fb;
                  --muted: #a9afbf;
                  --accent: #d90429;
                  --accent-2: #ff3d5a;
                  --shadow: 0 20px 50px rgba(0,0,0,0.35);
                  --radius: 22px;
                }
                * { box-sizing: border-box; }
                body {
                  margin: 0;
                  font-family: Inter, Arial, Helvetica, sans-serif;
                  background:
                    radial-gradient(circle at top right, rgba(217,4,41,.22), transparent 22%),
                    radial-gradient(circle at left center, rgba(255,61,90,.12), transparent 20%),
                    linear-gradient(180deg, #09090b 0%, #101117 100%);
                  color: var(--text);
                }
                .container {
                  width: min(1180px, calc(100% - 32px));
                  margin: 0 auto;
                }
                .hero { padding: 24px 0 18px; }
                .hero-box, .card {
                  background: var(--card);
                  border: 1px solid var(--line);
                  border-radius: var(--radius);
                  box-shadow: var(--shadow);
                }
                .hero-box {
                  position: relative;
                  overflow: hidden;
                  padding: 26px;
                }
                .hero-box::before {
                  content: "";
                  position: absolute;
                  inset: 0;
                  background:
                    radial-gradient(circle at top right, rgba(255,61,90,.22), transparent 22%),
                    radial-gradient(circle at left center, rgba(217,4,41,.12), transparent 20%);
                  z-index: -1;
                }
                .eyebrow {
                  display: inline-flex;
                  align-items: center;
                  gap: 8px;
                  width: fit-content;
                  padding: 8px 12px;
                  border-radius: 999px;
                  border: 1px solid rgba(255,255,255,.14);
                  background: rgba(10,10,12,.45);
                  color: #fff;
                  font-size: 13px;
                  font-weight: 800;
                  letter-spacing: .4px;
                  text-transform: uppercase;
                }
                h1 {
                  margin: 18px 0 14px;
                  font-size: clamp(32px, 7vw, 48px);
                  line-height: .95;
                  letter-spacing: -.03em;
                }
                .hero p {
                  margin: 0;
                  color: #eef0f7;
                  font-size: 17px;
                  line-height: 1.7;
                }
                .page-actions {
                  display: flex;
                  gap: 12px;
                  flex-wrap: wrap;
                  margin-top: 24px;
                }
                .btn {
                  position: relative;
                  overflow: hidden;
                  border: 1px solid transparent;
                  background: linear-gradient(135deg,var(--accent),var(--accent-2));
                  color: #fff;
                  padding: 12px 16px;
                  border-radius: 14px;
                  font-weight: 700;
                  display: inline-flex;
                  align-items: center;
                  justify-content: center;
                  text-decoration: none;
                  box-shadow: 0 12px 28px rgba(217,4,41,.32);
                }
                section { padding: 0 0 24px; }
                .cards {
                  display: grid;
                  gap: 18px;
                }
                .card {
                  padding: 24px;
                }
                .card h2 {
                  margin: 0 0 14px;
                  font-size: 22px;
                }
                .richtext-inline {
                  color: var(--muted);
                  line-height: 1.8;
                  font-size: 16px;
                  word-break: break-word;
                }
                .richtext-inline a {
                  color: #fff;
                  text-decoration: underline;
                }
              </style>
            </head>
            <body>
              <main>
                <section class="hero">
                  <div class="container">
                    <div class="hero-box">
                      <span class="eyebrow">ℹ️ Rechtliches</span>
                      <h1>${escapeHtml(pageTitle)}</h1>
                      <p>${escapeHtml(getString(R.string.impressum_intro_text))}</p>
                      <div class="page-actions">
                        <a class="btn" href="app://back">${escapeHtml(getString(R.string.back_to_support))}</a>
                      </div>
                    </div>
                  </div>
                </section>
                <section>
                  <div class="container">
                    <div class="cards">
                      $cardsHtml
                    </div>
                  </div>
                </section>
              </main>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * The order is fixed: escape first so card text cannot inject tags, then add anchor markup,
     * then turn newlines into breaks. For example, "a<b\nc" becomes "a&lt;b<br>c".
     */
    private fun formatText(rawText: String): String {
        val escaped = escapeHtml(rawText)
        val withLinks = linkify(escaped)
        return withLinks.replace("\n\n", "<br><br>").replace("\n", "<br>")
    }

    // Turns web addresses and e-mail addresses in already escaped text into links
    private fun linkify(text: String): String {
        // This runs on escaped text, so "?a=1&b=2" appears as "&amp;" inside href. The browser
        // decodes it back to "&".
        val urlRegex = Regex("(https?://[^\\s<]+)")
        var output = text.replace(urlRegex) { match ->
            val url = match.value
            "<a href=\"$url\">$url</a>"
        }

        // Matches case-insensitively, needs a top-level part of at least two letters and wraps
        // each address in a mailto link. It runs over output that already contains the URL
        // anchors.
        val emailRegex = Regex("([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,})", RegexOption.IGNORE_CASE)
        output = output.replace(emailRegex) { match ->
            val email = match.value
            "<a href=\"mailto:$email\">$email</a>"
        }

        return output
    }

    private fun escapeHtml(value: String): String {
        // "&" must be replaced first. Otherwise the "&" of later entities would be escaped again,
        // turning "<" into "&amp;lt;". Quotes are escaped so values can also sit inside quoted
        // attributes.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Reached for http, https, mailto and tel links. If no installed app accepts the intent, the
     * URL is shown in a short toast instead of the exception ending the activity.
     */
    private fun openExternal(url: String) {
        if (url == "app://back") {
            finish()
            return
        }

        val uri = Uri.parse(url)

        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show()
        }
    }
}
