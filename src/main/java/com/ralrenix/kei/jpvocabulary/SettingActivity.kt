/*
 * Runs the settings screen, which shows one settings fragment at a time in the frame layout and
 * saves it through that fragment's saveData when the save button is tapped. When the SETTING_MODE
 * extra is "init", it walks a fixed order (username, schoolname, hometown, purpose, task) and
 * hides the back button. On the last step it stores a generated USER_ID in the default shared
 * preferences, then opens MainActivity and finishes. Otherwise the EDIT_INFO extra picks a single
 * fragment, and a successful save just closes the activity. The local fragmentname string is
 * shared by onCreate and the save listener and decides which fragment class the listener casts to.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

class SettingActivity : AppCompatActivity() {

    /**
     * Option list for the school name; this array and the five below each start with an empty
     * string as their first element.
     */
    val schoolnameItems: Array<String> = arrayOf("","ARC東京日本語学校","ISIランゲージスクール","JCLI日本語学校","JIN東京日本語学校","KCP地球市民日本語学校","LIC国際学院","MANABI外語学院","Sun-A国際学院 大江戸校","YIEA東京アカデミー","アジア国際語学センター","アン・ランゲージ・スクール","イーストウエスト日本語学校","インターカルト日本語学校","エリート日本語学校","カイ日本語スクール","サム教育学院","ヒューマンアカデミー日本語学校","フジ国際語学院","ミッドリーム日本語学校","ミツミネキャリアアカデミー","メロス言語学院","ユニタス日本語学校","青山国際教育学院","亜細亜友之会外語学院","飛鳥学院","浦和国際教育センター","江戸カルチャーセンター","行知学園日本語学校","国書日本語学校","新宿日本語学校","申豊国際学院","千駄ヶ谷日本語学校","玉川国際学院","千代田国際語学院","東亜学院日本語学校","東京ベイサイド日本語学校","東京ワールド日本語学校","東京言語教育学院","東京国際交流学院","東京国際日本語学院","東京国際文化学院","東京三立学院","東京中央日本語学院","東京早稲田外国語学校","東方国際学院","東洋言語学院","長沼スクール","双葉外語学校","明生情報ビジネス専門学校","横浜デザイン学院","横浜国際教育学院","山野日本語学校","早稲田EDU日本語学校","早稲田言語学院","早稲田文化館日本語科","日本のその他の日本語学校","日本の大学","日本の大学院","中国の日本語学校","中国の大学","中国の大学院","独学")
    val countryItems: Array<String> = arrayOf("","中国")
    val cityItems: Array<String> = arrayOf("","北京市","重慶市","上海市","天津市","安徽省","福建省","甘粛省","広東省","貴州省","海南省","河北省","黒竜江省","河南省","湖北省","湖南省","江蘇省","江西省","吉林省","遼寧省","青海省","陝西省","山東省","山西省","四川省","雲南省","浙江省","広西チワン族自治区","内モンゴル自治区","寧夏回族自治区","新疆ウイグル自治区","チベット自治区","マカオ特別行政区","香港特別行政区")
    val purposeItems: Array<String> = arrayOf("","JLPT N1","JLPT N2","JLPT N3","JLPT N4","JLPT N5")
    /**
     * Options are kept as strings, so any reader must parse them to get numbers; reviseItems below
     * also offers "0".
     */
    val newItems: Array<String> = arrayOf("","5","10","15","20","25","30")
    val reviseItems: Array<String> = arrayOf("","0","5","10","15","20","25","30")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // Must always match the fragment in frameLayout, because the save listener casts to the
        // class this name selects. A mismatch throws ClassCastException.
        var fragmentname: String = ""

        // getStringExtra can return null, and a null extra compares unequal to "init", so it falls
        // into the edit branch.
        if (intent.getStringExtra("SETTING_MODE") == "init") {
            val backButton = findViewById<ImageView>(R.id.backButton)
            // INVISIBLE hides the button but keeps its layout space.
            backButton.visibility = View.INVISIBLE

            val saveButton = findViewById<Button>(R.id.saveButton)
            saveButton.setText(getString(R.string.setting_button_next))

            fragmentname = "username"
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingUsernameFragment()).commit()
        } else {
            val EDIT_INFO = intent.getStringExtra("EDIT_INFO")
            // A null or unknown EDIT_INFO places no fragment and leaves fragmentname empty, so the
            // save button then does nothing.
            if (EDIT_INFO != null) {
                when (EDIT_INFO) {
                    "username" -> {
                        fragmentname = "username"
                        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingUsernameFragment()).commit()
                    }
                    "schoolname" -> {
                        fragmentname = "schoolname"
                        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingSchoolnameFragment()).commit()
                    }
                    "hometown" -> {
                        fragmentname = "hometown"
                        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingHometownFragment()).commit()
                    }
                    "purpose" -> {
                        fragmentname = "purpose"
                        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingPurposeFragment()).commit()
                    }
                    "task" -> {
                        fragmentname = "task"
                        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, SettingTaskFragment()).commit()
                    }
                }
            }
        }

        val saveButton = findViewById<Button>(R.id.saveButton)
        // The listener reads and reassigns the captured fragmentname, so each tap acts on
        // whichever step is current.
        saveButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                var result: Boolean = false
                when (fragmentname) {
                    "username" -> {
                        // The cast throws if the frame holds no fragment or a different type, for
                        // example when a tap arrives before a committed replace has run.
                        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as SettingUsernameFragment
                        result = fragment.saveData()
                    }
                    "schoolname" -> {
                        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as SettingSchoolnameFragment
                        result = fragment.saveData()
                    }
                    "hometown" -> {
                        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as SettingHometownFragment
                        result = fragment.saveData()
                    }
                    "purpose" -> {
                        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as SettingPurposeFragment
                        result = fragment.saveData()
                    }
                    "task" -> {
                        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as SettingTaskFragment
                        result = fragment.saveData()
                    }
                }
                // A false result from saveData keeps the user on the current step; nothing
                // advances or closes.
                if (result) {
                    if (intent.getStringExtra("SETTING_MODE") == "init") {
                        when (fragmentname) {
                            "username" -> {
                                fragmentname = "schoolname"
                                // The animations are set before replace so that they apply to this
                                // transaction.
                                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.frameLayout, SettingSchoolnameFragment()).commit()
                            }
                            "schoolname" -> {
                                fragmentname = "hometown"
                                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.frameLayout, SettingHometownFragment()).commit()
                            }
                            "hometown" -> {
                                fragmentname = "purpose"
                                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.frameLayout, SettingPurposeFragment()).commit()
                            }
                            "purpose" -> {
                                fragmentname = "task"
                                // The button text changes only when entering the last step, which
                                // is the only point where this text is set again.
                                val saveButton = findViewById<Button>(R.id.saveButton)
                                saveButton.setText(getString(R.string.setting_button_change))
                                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.frameLayout, SettingTaskFragment()).commit()
                            }
                            "task" -> {

                                val rand = Random()
                                val format = SimpleDateFormat("yyyyMMddHHmmss")
                                val date = Date()

                                val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SettingActivity)
                                val editor = sp.edit()
                                // nextInt(99) gives 0..98, so the prefix is 1..99. For a draw of
                                // 41 the id is "42" followed by the 14-digit yyyyMMddHHmmss
                                // timestamp, making it 15 or 16 characters long. apply saves
                                // asynchronously.
                                editor.putString("USER_ID", (rand.nextInt(99) + 1).toString() + format.format(date))
                                editor.apply()

                                // Clearing the name makes any further tap match no branch before
                                // the activity finishes.
                                fragmentname = ""
                                // This local intent shadows the activity's own intent inside this
                                // block only.
                                val intent = Intent(this@SettingActivity, MainActivity::class.java)
                                // An empty SETTING_MODE is passed, so the extra is not "init" for
                                // MainActivity.
                                intent.putExtra("SETTING_MODE","")
                                startActivity(intent)
                                finish()   //これを忘れると、前の画面に戻れてしまう

                            }
                        }
                    } else {
                        // In edit mode one successful save closes the screen and returns to the
                        // caller.
                        finish()
                    }
                }
            }
        })

        // This listener is also attached in init mode, but the button is invisible there and
        // cannot be tapped.
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

    }

    override fun onBackPressed() {
        // Leaving the first branch empty swallows the system back press, so setup cannot be left
        // part-way through.
        if (intent.getStringExtra("SETTING_MODE") == "init") {
            // Back navigation is disabled during the initial setup
        } else {
            super.onBackPressed()
        }
    }


}
