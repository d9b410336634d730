/*
 * Turns study statistics passed as intent extras into a share URL, shows that page in a WebView,
 * and lets the user post the same URL to WeChat. Every extra, together with the current year-month
 * and the app name, is URI-encoded into the query string; a random word id is added as a plain
 * number. The WebViewClient hides the WebView and shows the progress bar and text while a page
 * loads, then reverses this when loading finishes. Each press of the share button creates and
 * registers a WeChat API instance and checks that WeChat is installed. If it is not, a toast is
 * shown; if it is, a webpage message with a mode-dependent title and a logo thumbnail is sent to
 * the Timeline scene.
 */
package com.ralrenix.kei.jpvocabulary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_share.*
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        // フォーマットを設定
        val sdf = SimpleDateFormat("yyyy年MM月")
        // One Date instance is formatted for both the URL's date parameter and the exam title, so
        // the two always show the same month.
        val date = Date()

        // インテントから情報を取得
        val trainingmode = intent.getStringExtra("TRAINING_MODE")
        // Each value is read with getStringExtra, so the sender must store it as a String; a
        // missing or non-String extra yields null.
        val id = intent.getStringExtra("USER_ID")
        val name = intent.getStringExtra("USER_NAME")
        val days = intent.getStringExtra("STUDY_DAYS")
        val level = intent.getStringExtra("STUDY_LEVEL")
        val number = intent.getStringExtra("STUDY_NUMBER")
        val point = intent.getStringExtra("RANK_POINT")
        val rankSelf = intent.getStringExtra("RANK_SELF")
        val rankAll = intent.getStringExtra("RANK_ALL")

        // ランダムな単語を選ぶ
        val rnd = (0..19).shuffled()[0]

        // シェアする内容を作成
        val sharetext = "https://www.vocabulary-share.example/app/vocabulary/php/ShareScreen.php?userid=" +
                Uri.encode(id) + "&username=" + Uri.encode(name) + "&mode=" + Uri.encode(trainingmode) +
                "&days=" + Uri.encode(days) + "&level=" + Uri.encode(level) + "&number=" + Uri.encode(number) +
                "&point=" + Uri.encode(point) + "&self=" + Uri.encode(rankSelf) +
                "&all=" + Uri.encode(rankAll) + "&date=" + Uri.encode(sdf.format(date)) + "&wordid=" + rnd +
                "&appname=" + Uri.encode(getString(R.string.app_name))

        Log.e("ShareActivity", sharetext)

        // ローディング画面用ページ処理
        shareWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The WebView is hidden while loading, so only the progress bar and loading text
                // are visible until onPageFinished runs.
                view.visibility = View.INVISIBLE
                // プログレスバーを有効にする
                shareProgressBar.visibility = View.VISIBLE
                shareText.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                view.visibility = View.VISIBLE
                // プログレスバーを無効にする
                shareProgressBar.visibility = View.INVISIBLE
                shareText.visibility = View.INVISIBLE
            }
        }

        // 混在コンテンツは互換モードで扱う
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources. The setter
            // exists only from Lollipop onwards, hence the version check.
            shareWebView.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // The client is attached before loading starts, so the very first onPageStarted already
        // switches on the loading indicators.
        shareWebView.loadUrl(sharetext)

        // ＯＳの戻るボタンの代わりとなるボタン
        backButton2.setOnClickListener {
            onBackPressed()
        }

        shareButton3.setOnClickListener {
            // 共有機能の初期化
            val api = WXAPIFactory.createWXAPI(this@ShareActivity, "YOUR_WECHAT_APP_ID", true)
            // The same app id string is passed to the factory and to registerApp.
            api.registerApp("YOUR_WECHAT_APP_ID")
            // WeChatがインストールされているか確認
            if (!api.isWXAppInstalled) {
                //　インストールされていない場合共有ができないことを告げる
                val toast = Toast.makeText(this@ShareActivity, getString(R.string.share_alert_wechat), Toast.LENGTH_SHORT)
                toast.show()
            } else {
                //　共有サービスが利用可能のときのみ表示
                val webpage = WXWebpageObject()
                webpage.webpageUrl = sharetext
                val msg = WXMediaMessage(webpage)
                // 試験の場合とそれ以外でタイトルを変更
                if (trainingmode == "exam") {
                    // Exam results fill share_text_message1 with the month, points and both ranks.
                    // Any other mode fills share_text_message2 with days, level and number.
                    msg.title = getString(R.string.share_text_message1, sdf.format(date), point, rankSelf, rankAll)
                } else {
                    msg.title = getString(R.string.share_text_message2, days, level, number)
                }
                // シェア用ロゴをサムネイルとして登録
                val thumb = BitmapFactory.decodeResource(resources, R.drawable.logo_for_share)
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 90 has no effect; the encoded bytes become
                // the message thumbnail.
                thumb.compress(Bitmap.CompressFormat.PNG, 90, stream)
                msg.thumbData = stream.toByteArray()
                val req = SendMessageToWX.Req()
                req.message = msg
                // The Timeline scene posts to the user's feed rather than to a single chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                api.sendReq(req)
            }
        }
    }

    override fun onBackPressed() {
        // backButton2 also routes here, so the on-screen button and the system back key close the
        // screen the same way.
        super.onBackPressed()
        finish()
    }
}
