/*
 * Shows the home screen of a vocabulary trainer: the learning purpose, the number of study days, a
 * daily message picked from that count, and word counts with a progress bar. onCreateView inflates
 * the layout and wires two buttons that start TrainingActivity and SettingActivity with string
 * extras. onResume then refreshes everything, first from default shared preferences and then from
 * the vocabulary set read through the host MainActivity. Both refresh methods find views through
 * pview, so they rely on onCreateView having run. Both can also rewrite the start button's label,
 * and getVocabularyData runs second, so its text wins when both apply.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import java.text.SimpleDateFormat
import java.util.Date

class HomeFragment : Fragment() {

    /**
     * Root view from onCreateView; the click listeners and both refresh methods look up their
     * child views through it.
     */
    private lateinit var pview: View
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * activity!! throws if the fragment has no host at this point; FirebaseAnalytics.getInstance
     * needs a Context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        pview = inflater.inflate(R.layout.fragment_home, container, false)

        // 今日の復習ボタン
        val startButton = pview.findViewById<Button>(R.id.startButton)
        startButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The intent is built from the view's context, not the fragment's activity
                // property.
                val intent = Intent(pview.context, TrainingActivity::class.java)
                // Passes the mode string "today" under the key TRAINING_MODE to the started
                // activity.
                intent.putExtra("TRAINING_MODE", "today")
                startActivity(intent)
            }
        })

        // 学習目的編集
        val purposeButton = pview.findViewById<Button>(R.id.purposeEditButton)
        purposeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(pview.context, SettingActivity::class.java)
                // Passes "purpose" under EDIT_INFO so the settings screen gets the value to edit.
                intent.putExtra("EDIT_INFO","purpose")
                startActivity(intent)
            }
        })

        return pview
    }

    /**
     * Runs each time the fragment becomes visible again, so values changed in the training or
     * settings screens show up on return.
     */
    override fun onResume() {
        // シェアドプリファレンスの値格納
        getSharedPreferenceData()

        // 語彙データ取得
        getVocabularyData()

        super.onResume()
    }

    private fun getSharedPreferenceData() {

        // Sharedprefernceから取得
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // Purposeを設定
        var tvPurpose = pview.findViewById<TextView>(R.id.purposeText)
        // A missing key yields the empty default, which leaves the purpose text blank.
        tvPurpose.text = preferences.getString("PURPOSE_LEVEL", "")

        // 復習日数(学習日数)取得
        var studyDatesText = preferences.getString("STUDY_DATES","")
        val today = Date()
        val sdf = SimpleDateFormat("yyyyMMdd")
        // STUDY_DATES is one string of dates joined by "<>"; an empty or missing value means no
        // study yet and goes to the else branch.
        if (studyDatesText != "") {
            // For a value like "a<>b<>c", split gives three entries, so the day count shown is 3.
            var studyDates = studyDatesText!!.split("<>")
            var tvTextDayCount = pview.findViewById<TextView>(R.id.textDayCount)
            tvTextDayCount.text = studyDates.size.toString()

            // 今日学習済みの場合は、今日復習ボタンを上書きする。
            if (studyDates[0] == sdf.format(today)) {
                Log.e("HomeFragment", studyDates[0] + ":" + sdf.format(today))
                // The first entry is compared with today's yyyyMMdd string, so the most recent
                // date must come first in the stored list; on a match the start button shows
                // home_button_more.
                val tvStartButton = pview.findViewById<Button>(R.id.startButton)
                tvStartButton.text = getString(R.string.home_button_more)
            }

            // 毎日の言葉を決定（とりあえず20パターン）
            when(studyDates.size.rem(20)) {
                // The size is at least 1 in this branch, so remainder 0 occurs only at 20, 40 and
                // so on and shows dailyadvice20; for example 23 entries give 23 rem 20 = 3 and
                // show dailyadvice3.
                0 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice20)
                }
                1 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice1)
                }
                2 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice2)
                }
                3 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice3)
                }
                4 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice4)
                }
                5 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice5)
                }
                6 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice6)
                }
                7 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice7)
                }
                8 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice8)
                }
                9 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice9)
                }
                10 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice10)
                }
                11 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice11)
                }
                12 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice12)
                }
                13 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice13)
                }
                14 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice14)
                }
                15 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice15)
                }
                16 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice16)
                }
                17 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice17)
                }
                18 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice18)
                }
                19 -> {
                    val messageText = pview.findViewById<TextView>(R.id.messageText)
                    messageText.text = getString(R.string.home_text_dailyadvice19)
                }
            }
        } else {
            // With no stored dates the count reads 0, and dailyadvice0 appears only here.
            var tvTextDayCount = pview.findViewById<TextView>(R.id.textDayCount)
            tvTextDayCount.text = "0"
            val messageText = pview.findViewById<TextView>(R.id.messageText)
            messageText.text = getString(R.string.home_text_dailyadvice0)
        }
    }

    // ローカルに保存されたvocabularyファイルを確認して、決まった分類のワード数を取得
    private fun getVocabularyData() {

        // Declared outside the try so it can be assigned inside it; it is only read within the
        // try.
        val vocabularyData: VocabularySet?

        try {
            // If the host is not a MainActivity this cast throws ClassCastException, which the
            // catch below does not handle.
            val mainActivity = activity as MainActivity
            vocabularyData = mainActivity.readVocabularyFile()

            var memo: Int = 0
            var nigate: Int = 0
            var sum: Int = 0

            // A null result from readVocabularyFile makes !! throw NullPointerException, which
            // sends control to the catch that zeroes all counts.
            for (vocabulary: Vocabulary in vocabularyData!!.vocabulary) {
                // Only words whose hiragana is shorter than 12 characters are counted; longer
                // words are left out of sum, memo and nigate alike.
                if (vocabulary.hiragana.length < 12) {
                    if(vocabulary.nigate == true) {
                        nigate++
                    }
                    // memo counts every word with at least one training entry, including those
                    // also flagged nigate.
                    if(vocabulary.training.size > 0) {
                        memo++
                    }
                    sum++
                }
            }

            // Example: sum 50, memo 20, nigate 5 gives memoOnly 15 and lock 50 − 15 − 5 = 30,
            // shown in the three count fields in that order.
            val memoOnly = memo.minus(nigate)
            val lock = sum.minus(memoOnly).minus(nigate)

            // 各コントロールにセット
            var textview = pview.findViewById<TextView>(R.id.textWordCount1)
            textview.text = memoOnly.toString()
            textview = pview.findViewById<TextView>(R.id.textWordCount2)
            textview.text = nigate.toString()
            textview = pview.findViewById<TextView>(R.id.textWordCount3)
            textview.text = lock.toString()

            // すべてのワードを暗記したら　きおくを　復習にに変更する
            val progressBar = pview.findViewById<ProgressBar>(R.id.progressStudyStatus)
            // max equals memoOnly + nigate + lock, which is sum; with the example above the bar
            // shows 15 primary and 20 secondary out of 50.
            progressBar.max = memoOnly + nigate + lock
            progressBar.secondaryProgress = memoOnly + nigate
            progressBar.progress = memoOnly

            // When no counted word remains locked the label becomes home_button_revise, replacing
            // any text set in getSharedPreferenceData; neither method restores the default label.
            if(lock == 0) {
                val startButton = pview.findViewById<Button>(R.id.startButton)
                startButton.text = getString(R.string.home_button_revise)
            }
        } catch (e: NullPointerException) {
            // With no vocabulary data, all three counts show "0" and the progress bar is reset to
            // zero.
            Log.e("HomeFragment", "Vocabulary data file doesn't exist.")
            var textview = pview.findViewById<TextView>(R.id.textWordCount1)
            textview.text = "0"
            textview = pview.findViewById<TextView>(R.id.textWordCount2)
            textview.text = "0"
            textview = pview.findViewById<TextView>(R.id.textWordCount3)
            textview.text = "0"

            val progressBar = pview.findViewById<ProgressBar>(R.id.progressStudyStatus)
            // With max set to 0, zero progress values give an empty bar.
            progressBar.max = 0
            progressBar.secondaryProgress = 0
            progressBar.progress = 0
        }
    }
}
