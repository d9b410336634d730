/*
 * Shows the exam screen: it adds the current year and month to a title, opens the training
 * activity in exam mode when a network is available, and loads a ranking list each time the
 * fragment resumes. The ranking download runs on a background AsyncTask that reads the whole HTTP
 * response into one string. On the main thread, that string is parsed as JSON with Moshi and shown
 * in a RecyclerView. An empty string passed between the two steps marks any download failure.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.squareup.moshi.Moshi

import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

class ExamFragment : Fragment() {
    /**
     * Set in onCreateView and read later by the task's onPostExecute, so the view must be inflated
     * before a ranking result is handled.
     */
    lateinit var pview: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        pview = inflater.inflate(R.layout.fragment_exam, container, false)

        // The pattern gives a four-digit year and a two-digit month followed by the literal 年 and
        // 月 characters; the result is added after a space to the title text taken from the layout.
        val dateFormat = SimpleDateFormat("yyyy年MM月")
        val date = Date()
        pview.findViewById<TextView>(R.id.titleText2).text = "${pview.findViewById<TextView>(R.id.titleText2).text} ${dateFormat.format(date)}"

        pview.findViewById<Button>(R.id.takeButton).setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                // ネット接続チェック
                val connectivityManager: ConnectivityManager = this@ExamFragment.context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Only a null value is treated as offline; a non-null network is not checked
                // further for a live connection.
                val netInfo = connectivityManager.activeNetworkInfo
                if (netInfo != null) {
                    val intent = Intent(this@ExamFragment.context, TrainingActivity::class.java)
                    // The mode is passed to TrainingActivity as a string under the key
                    // TRAINING_MODE.
                    intent.putExtra("TRAINING_MODE", "exam")
                    this@ExamFragment.startActivity(intent)
                } else {
                    val internetErrorToast: Toast = Toast.makeText(this@ExamFragment.context!!, R.string.exam_alert_nointernet, Toast.LENGTH_SHORT)
                    internetErrorToast.show()
                }
            }

        })

        return pview
    }

    override fun onResume() {
        // ランキングデータの読み込み
        val readDataTask = ReadDataTask(this)
        // A new task is built on every resume because an AsyncTask instance can be executed only
        // once; the ranking is therefore fetched again each time the fragment returns to the
        // foreground.
        readDataTask.execute("https://api.example/app/vocabulary/php/ExamDataApi.php")
        super.onResume()
    }

    class ReadDataTask(fragment: ExamFragment): AsyncTask<String, String, String>() {
        private val weakFragment: WeakReference<ExamFragment> = WeakReference(fragment)

        /**
         * Returns the full response body, or an empty string when the URL is malformed or any I/O
         * step fails.
         */
        override fun doInBackground(vararg params: String): String? {
            var con: HttpURLConnection?= null
            // バッファリーダー
            var bufReader: BufferedReader? =null

            try {
                val url = URL(params[0])
                con = url.openConnection() as HttpURLConnection
                con.connect()

                // レスポンスデータの読み込み
                val stream = con.inputStream
                val result = StringBuffer()
                bufReader = BufferedReader(InputStreamReader(stream))
                var line: String? = null
                while (true) {
                    // 一行づつ読み込む
                    line = bufReader.readLine() ?: break
                    result.append(line)
                }
                return result.toString()
            }catch (e: MalformedURLException) {
                e.printStackTrace()
            }catch (e: IOException) {
                e.printStackTrace()
            }finally {
                // The finally block also runs after the return above, so the connection and reader
                // are released on both success and failure.
                con?.disconnect()
                try {
                    bufReader?.close()
                } catch (e: IOException){
                    e.printStackTrace()
                }
            }
            // Reached only after a caught exception; onPostExecute reads the empty string as a
            // failed download.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The fragment is held weakly so a task still running after the screen closes does not
            // keep it alive; if it has been collected or detached, the result is dropped.
            val fragment = weakFragment.get()?.takeIf { it.isAdded } ?: return

            // An empty result means the download failed, so the else branch shows the no-internet
            // message.
            if (result != "") {

                try{
                    // レスポンスを各型に合わせるjsonadapter
                    val moshi = Moshi.Builder().build()
                    val adapter = moshi.adapter<RankingDataList>(RankingDataList::class.java)
                    // 型rankingdatalist(RankingDataList型)にjsonからデータを代入
                    val rankingDataList = adapter.fromJson(result!!)!!

                    // データを取得できたかチェック
                    if (rankingDataList.rankingdata != listOf<RankingData>()) {
                        // Logs the parsed ranking list at error level whenever data is present.
                        Log.e("ExamFragment", rankingDataList.rankingdata.toString())
                        // rankingDataを代入したRankingRecyclerViewAdapterクラスのインスタンスを作成
                        val adapter = RankingRecyclerViewAdapter(rankingDataList.rankingdata, fragment.pview.context)
                        // RecyclerViewの1行ごとの要素をviewに設定
                        fragment.pview.findViewById<RecyclerView>(R.id.rankingRecyclerView).layoutManager = LinearLayoutManager(fragment.pview.context)
                        // 行ごとに作った RankingRecyclerViewAdapterクラスをRecyclerViewのadapterに代入
                        fragment.pview.findViewById<RecyclerView>(R.id.rankingRecyclerView).adapter = adapter
                    }else{
                        // データを取得できなかった場合のエラーメッセージ
                        val alertToast:Toast = Toast.makeText(fragment.activity!!, R.string.exam_alert_norankingdata, Toast.LENGTH_SHORT)
                        alertToast.show()
                    }
                    // 通信でエラーがあった場合のエラーメッセージ
                } catch (e: NullPointerException) {
                    // Null, EOF and illegal-argument failures are only printed, and the ranking
                    // list stays unchanged.
                    e.printStackTrace()
                } catch (e: EOFException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    if(result == null || result == ""){
                        // データを取得できなかった場合のエラーメッセージ
                        val internetErrorToast: Toast = Toast.makeText(fragment.activity!!, e.toString(), Toast.LENGTH_SHORT)
                        internetErrorToast.show()
                    }else{
                        // データを取得できなかった場合のエラーメッセージ
                        val internetErrorToast: Toast = Toast.makeText(fragment.activity!!, result, Toast.LENGTH_SHORT)
                        internetErrorToast.show()
                    }
                    e.printStackTrace()
                }
            // ネット接続に失敗した場合のエラーメッセージ
            }else{
                // データを取得できなかった場合のエラーメッセージ
                val internetErrorToast: Toast = Toast.makeText(fragment.activity!!, R.string.exam_alert_nointernet, Toast.LENGTH_SHORT)
                internetErrorToast.show()
            }
        }
    }
}
