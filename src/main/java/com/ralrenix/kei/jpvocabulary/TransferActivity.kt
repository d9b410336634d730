/*
 * Opens one of two web pages in a WebView, chosen by the "TARGET" intent extra, and shows a
 * progress bar and text instead of the page while it loads. onCreate sets up JavaScript, both
 * clients and the mixed-content policy before calling loadUrl, so the load callbacks are already
 * attached for the first page. The back button hands off to the activity's standard back handling.
 */
package com.ralrenix.kei.jpvocabulary

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

class TransferActivity: AppCompatActivity () {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)

        val target = intent.getStringExtra("TARGET")
        // Only the exact value "studyabroad" selects the first URL; anything else, including a
        // missing extra (null), loads the zufang page.
        //webView表示URL設定
        val url =
            if (target == "studyabroad") {
                "https://transfer-site.example/?utm_source=vocabapp&utm_medium=app&utm_campaign=liuxue"
            } else {
                "https://transfer-site.example/zufang/?utm_source=vocabapp&utm_medium=app&utm_campaign=zufang"
            }

        //webView設定
        findViewById<WebView>(R.id.transferWebView).settings.javaScriptEnabled = true
        //javascript許可

        findViewById<WebView>(R.id.transferWebView).webChromeClient = WebChromeClient()
        // The start and finish callbacks toggle the same three views in opposite directions, so
        // after either callback exactly one side is visible: the WebView or the loading
        // indicators.
        findViewById<WebView>(R.id.transferWebView).webViewClient = object : WebViewClient() {

            //ページ読み込み中の処理
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Runs for each main-page navigation inside this WebView, including links the user
                // follows, so every new page is hidden again until it finishes.
                super.onPageStarted(view, url, favicon)
                //ページロード中は表示させない
                view.visibility = View.INVISIBLE
                //プログレスバーとテキスト表示
                findViewById<ProgressBar>(R.id.transferProgressBar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.transferText).visibility = View.VISIBLE
            }

            //ページ読み込み終了時の処理
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // ページロードが完了したらWebViewを表示
                view.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the indicators' layout space, so the
                // surrounding layout does not reflow when they are hidden.
                findViewById<ProgressBar>(R.id.transferProgressBar).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.transferText).visibility = View.INVISIBLE
            }
        }

        //HTTP通信設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mixedContentMode exists only from API 21; this setting keeps an HTTPS page from
            // loading HTTP subresources.
            findViewById<WebView>(R.id.transferWebView).settings.mixedContentMode =
                android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        //Webviewでレンダリング
        findViewById<WebView>(R.id.transferWebView).loadUrl(url)

        //戻るボタンクリック
        findViewById<ImageView>(R.id.transferBackButton).setOnClickListener {
            // Uses the activity's own back handling, which does not step back through pages
            // visited inside the WebView.
            onBackPressed()
        }
    }

}
