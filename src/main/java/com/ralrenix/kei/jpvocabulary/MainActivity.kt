/*
 * Hosts the app's bottom-navigation screens and decides at start-up whether the user has finished
 * setup. On API 23 and above, onCreate asks for permission to write to storage. It then reads
 * USER_NAME and PURPOSE_LEVEL from the default shared preferences. When both are non-empty it
 * wires the navigation listener and shows HomeFragment; otherwise it launches SettingActivity in
 * "init" mode. readVocabularyFile uses the same PURPOSE_LEVEL value to pick a vocabulary JSON
 * file, preferring a copy in internal storage over the bundled asset, and parses it with Moshi.
 */
package com.ralrenix.kei.jpvocabulary

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.squareup.moshi.Moshi
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {

    /**
     * Each known item replaces whatever is in frameLayout with a new fragment instance, so a tab's
     * fragment state is not kept when switching. Returning true marks the tapped item as selected.
     */
    val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameLayout, HomeFragment()).commit()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_revise -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameLayout, ReviseFragment()).commit()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_exam -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameLayout, ExamFragment()).commit()
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_settings -> {
                supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingFragment()).commit()
                return@OnNavigationItemSelectedListener true
            }
        }
        // Any other item id returns false, which leaves the current selection unchanged.
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            Thread.sleep(1000)
        } catch (e: InterruptedException) {
        }

        // The theme is set before setContentView so that the inflated layout is styled by
        // AppTheme.
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)

        // check the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the code that onRequestPermissionsResult consumes; the grant
                // result itself is not read anywhere in this class.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1);
            } else {
                Log.e("MainActivity", "You have the storage permission")
            }
        } else {
            Log.e("MainActivity", "The sdk version is under 23.")
        }

        // 保存された設定値を取得
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val user_name = prefs.getString("USER_NAME", "")

        // Setup counts as finished only when both values are non-empty. A key that was never saved
        // reads as the empty default and routes the user to setup.
        if (user_name != "" && prefs.getString("PURPOSE_LEVEL","") != "") {
            // 設定値が保存されている場合、デフォルトフラグメント登録

            // BottomNavigationViewの設定
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
            navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED)  // これを付け足しとくとテキストが出てくる

            //ホームフラグメントを登録する
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, HomeFragment()).commit()

        } else {

            // 設定値が保存されていない場合、はじめてアプリを使う人として、設定画面を開く
            val goSettingIntent = Intent(this, SettingActivity::class.java)
            // This activity is not finished here. Because this check lives only in onCreate,
            // returning to it does not attach the navigation listener or show HomeFragment unless
            // the activity is recreated.
            goSettingIntent.putExtra("SETTING_MODE","init")
            startActivity(goSettingIntent)

        }
    }

    /**
     * Results for request code 1 stop here without calling super; any other code is passed on to
     * the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 要求コード1の結果はここで処理を終える
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // アプリ実行中にBackキー押されたらアプリ終了
    override fun onBackPressed() {
        // Passing true moves the whole task to the background even when this is not its root
        // activity, so the activity is kept rather than finished.
        this.moveTaskToBack(true)
    }

    // vocabularyデータをファイルから読み込んでデータを準備する関数
    // 配信データをinternal storageから読み込み、なければassetsから読み込み
    fun readVocabularyFile(): VocabularySet? {


        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // 読み込むファイル名を取得
        var jsonfilename = "vocabulary_"
        var purposeLevel: List<String>
        val pl = prefs.getString("PURPOSE_LEVEL","")!!
        try{
            // The value is split on runs of whitespace, and only the first two tokens form the
            // name, e.g. "A 2" gives vocabulary_A_2.json. An empty or single-token value makes
            // index 1 throw, which returns null.
            purposeLevel = pl.split(Regex("""\s+"""))
            jsonfilename = jsonfilename + purposeLevel[0] + "_" + purposeLevel[1] + ".json"
        }catch (e:IndexOutOfBoundsException){
            Log.e("MainActivity","The purpose level hasn't been set yet.")
            return null
        }


        // A copy under filesDir/text takes priority over the bundled asset of the same name.
        val filetext = applicationContext.filesDir.toString()+ "/text/"+jsonfilename

        val file = File(filetext)
        var jsonstr: String? = null
        if(file.exists()) {
            jsonstr = file.readText()           // file読み込み
            Log.e("MainActivity","$file already exists.")

        } else {
            // assetsから読み込み
            try {
                // use closes the reader even if readText throws. An IOException, such as a missing
                // asset, leaves jsonstr null, so the function later returns null.
                jsonstr = application.assets.open(jsonfilename).bufferedReader().use{
                    it.readText()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e("MainActivity","$file doesn't exists.")
            }
        }

        // vocabularyをVocabularySetオブジェクトに格納
        return Moshi.Builder().build().adapter<VocabularySet>(VocabularySet::class.java).fromJson(jsonstr ?: return null)
    }



}
