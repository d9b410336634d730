/*
 * Runs one vocabulary training session. The activity loads the word set for the user's purpose
 * level as JSON, and in exam mode it also loads five JLPT level sets, then starts a chain of three
 * AsyncTasks. DownloadFileTask picks words in the background by mode, by the new and review counts
 * from preferences, and by question type and range. It turns each word into one or two
 * Trainingdata questions. PrepareQuestionTask and StartQuestionTask each wait one second while
 * changing the start text, and the last one puts the first question fragment on screen. Leaving
 * from the result screen merges ResultFragment's progress back into the word set and saves it
 * under the app's files directory.
 */
package com.ralrenix.kei.jpvocabulary

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.squareup.moshi.Moshi
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

class TrainingActivity : AppCompatActivity() {
    /**
     * Word set for the purpose level. DownloadFileTask receives this same object, and
     * writeVocabularyFile copies result progress into it before serializing it.
     */
    private lateinit var vocab: VocabularySet

    override fun onCreate(savedInstanceState: Bundle?) {
        // The question and result fragments keep their data in fields, which a recreated activity
        // can't restore, so none are restored: the session below starts again.
        super.onCreate(null)
        setContentView(R.layout.activity_training)

        // The three extras reach DownloadFileTask as params[0], params[3] and params[4]. Its
        // branches test for "today", "exam" and "revise" as the mode, "choice" as the type and
        // "nigate" as the range.
        val mode = intent.getStringExtra("TRAINING_MODE")
        val type = intent.getStringExtra("QUESTION_TYPE")
        val range = intent.getStringExtra("VOCAB_RANGE")

        try {
            // The `!!` turns a null from readVocabularyFile into an exception, so a missing file
            // ends in the catch below: the no-vocabulary dialog, then finish.
            vocab = readVocabularyFile(this.getVocabularyFilename())!!
            var jlpt: List<VocabularySet>? = null
            if(mode == "exam") {
                val n1 = readVocabularyFile("vocabulary_JLPT_N1.json")!!
                val n2 = readVocabularyFile("vocabulary_JLPT_N2.json")!!
                val n3 = readVocabularyFile("vocabulary_JLPT_N3.json")!!
                val n4 = readVocabularyFile("vocabulary_JLPT_N4.json")!!
                val n5 = readVocabularyFile("vocabulary_JLPT_N5.json")!!
                // Ordered from N5 to N1, so exam questions come easiest level first. Outside exam
                // mode jlpt stays null, and only the exam branch dereferences it.
                jlpt = listOf(n5, n4, n3, n2, n1)
            }

            val downloadManager= this.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Both counts stay strings. The task parses them with toInt, and it compares the
            // review count with "0" as text to decide whether to add review words.
            val newnum = prefs.getString("NEW_NUMBER", "")
            val rvsnum = prefs.getString("REVISE_NUMBER", "")
            // Parameter order matters: doInBackground reads mode, new count, review count,
            // question type and range by index 0 to 4.
            TrainingActivity.DownloadFileTask(this, vocab, downloadManager, jlpt).execute(mode, newnum, rvsnum, type, range)
        } catch(e: Exception) {
            // Catches any failure while reading or parsing the word sets, not only a missing file.
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.training_alert_novocab))
                    .setPositiveButton(getString(R.string.training_alert_noted)) { dialog, id ->
                        this.finish()
                    }
                    .show()
        }

        // The on-screen back button goes through onBackPressed, so it gets the same save and
        // confirm behaviour as the system back key.
        val button: ImageView = findViewById(R.id.backButton)
        button.setOnClickListener{
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout)

        // Progress is saved only when leaving from the result screen, and never in exam mode.
        if(fragment is ResultFragment) {
            if(intent.getStringExtra("TRAINING_MODE") != "exam") {
                writeVocabularyFile(this.getVocabularyFilename())
            }
            super.onBackPressed()
            finish()
        } else if((fragment is ChoiceQuestionFragment) || (fragment is InputQuestionFragment)) {
            // The timer is paused while the confirm dialog is open. "No" resumes it, and "Yes"
            // leaves without saving anything.
            if(fragment is ChoiceQuestionFragment) {
                fragment.stopTimer()
            } else if(fragment is InputQuestionFragment) {
                fragment.stopTimer()
            }
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.training_alert_back))
                    .setPositiveButton(getString(R.string.training_alert_yes)) { dialog, id ->
                        super.onBackPressed()
                        this.finish()
                    }
                    .setNegativeButton(getString(R.string.training_alert_no)) { dialog, id ->
                        if(fragment is ChoiceQuestionFragment) {
                            fragment.resumeTimer()
                        } else if(fragment is InputQuestionFragment) {
                            fragment.resumeTimer()
                        }
                    }
                    .show()
        } else {
            // Reached while questions are still being built and no fragment is shown yet. After
            // finish, the pending tasks see isFinishing and place no fragment.
            super.onBackPressed()
            this.finish()
        }
    }

    /**
     * Builds the name from the first two whitespace-separated words of PURPOSE_LEVEL, e.g. "JLPT
     * N3" gives "vocabulary_JLPT_N3.json", and any further words are ignored. A blank or one-word
     * level makes levelSplit[1] throw, so the method logs, finishes the activity and returns "".
     */
    fun getVocabularyFilename(): String {
        var filename = ""
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            val level: String = prefs.getString("PURPOSE_LEVEL", "")!!
            val levelSplit = level.split("\\s+".toRegex())
            filename = "vocabulary_" + levelSplit[0] + "_" + levelSplit[1] + ".json"
        } catch(e: IndexOutOfBoundsException) {
            Log.e("TrainingActivity", "Target level is blank.")
            finish()
        }
        return filename
    }

    /**
     * A saved copy in filesDir/text/ takes priority over the bundled asset of the same name, so
     * saved progress replaces the shipped data. Only FileNotFoundException gives null; a Moshi
     * parse error is thrown to the caller.
     */
    fun readVocabularyFile(filename: String): VocabularySet? {
        val file = File(this.getApplicationContext().filesDir.toString() + "/text/" + filename)
        val jsonString: String
        jsonString = if((filename != "") && file.exists()) {
            file.readText()
        } else {
            try {
                application.assets.open(filename).bufferedReader().use {
                    it.readText()
                }
            } catch(e: FileNotFoundException) {
                Log.e("TrainingActivity", file.toString() + " doesn't exist.")
                return null
            }
        }
        val moshi = Moshi.Builder().build()
        val jsonAdapter = moshi.adapter(VocabularySet::class.java)
        return jsonAdapter.fromJson(jsonString)
    }

    /**
     * Does nothing unless a fragment tagged RESULT_FRAGMENT_TAG exists. Only nigate and training
     * are copied back; the rest of each word is left as loaded.
     */
    fun writeVocabularyFile(filename: String) {
        val date = Date()
        val yyyyMMdd: SimpleDateFormat = SimpleDateFormat("yyyyMMdd")
        val fragment = supportFragmentManager.findFragmentByTag("RESULT_FRAGMENT_TAG")
        if(fragment != null) {
            val vocablist = (fragment as ResultFragment).vocablist
            // Matches by id across every pair of entries. If the result list holds the same id
            // twice, e.g. once for a choice question and once for an input question, the later
            // entry's values are kept.
            for(vocab1 in vocab.vocabulary) {
                for(i in vocablist.indices) {
                    if(vocab1.id == vocablist[i].id) {
                        vocab1.nigate = vocablist[i].nigate
                        vocab1.training = vocablist[i].training
                    }
                }
            }
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(VocabularySet::class.java)
            val jsonString = jsonAdapter.toJson(vocab)
            val dir = File(this.getApplicationContext().filesDir.toString() + "/text/")
            val file = File(this.getApplicationContext().filesDir.toString() + "/text/" + filename)
            // The text directory is created on the first save. If it can't be created, nothing is
            // written and the study date is not recorded.
            if(dir.exists() || dir.mkdirs()) {
                file.writeText(jsonString)
                // STUDY_DATES holds yyyyMMdd days joined by "<>", newest first. Today is prepended
                // only when it differs from the first entry, so several "today" sessions on one
                // day add a single entry.
                if(intent.getStringExtra("TRAINING_MODE") == "today") {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                    val studyDates = prefs.getString("STUDY_DATES", "")
                    if(studyDates != "") {
                        if(studyDates.split("<>")[0] != yyyyMMdd.format(date)) {
                            prefs.edit().putString("STUDY_DATES", yyyyMMdd.format(date) + "<>" + studyDates).apply()
                        }
                    } else {
                        prefs.edit().putString("STUDY_DATES", yyyyMMdd.format(date)).apply()
                    }
                }
            } else {
                Log.e("TrainingActivity", file.toString() + " is not allowed to create.")
            }
        }
    }

    /**
     * Builds the question list (tasklist) and the extra wrong meanings (dummylist) off the main
     * thread. onPostExecute then either starts PrepareQuestionTask or shows the no-vocabulary
     * dialog.
     */
    class DownloadFileTask(activity: Activity, vs: VocabularySet, dm: DownloadManager, vsl: List<VocabularySet>?): AsyncTask<String, String, String>() {
        private val weakActivity = WeakReference(activity)
        private var vocab: VocabularySet = vs
        private val downloadManager: DownloadManager = dm
        private val jlpt: List<VocabularySet>? = vsl
        /**
         * Questions in the order they will be asked. Every add uses index j, which always equals
         * the current size, so each add appends.
         */
        private val tasklist = mutableListOf<Trainingdata>()
        /**
         * First meanings of words that are not being asked. It is filled only when fewer than four
         * words were chosen, to supply extra wrong options.
         */
        private val dummylist = mutableListOf<String>()

        /**
         * count counts words, not questions; one word can add two entries. Returning null tells
         * onPostExecute that no word was chosen.
         */
        override fun doInBackground(vararg params: String?): String? {
            var count = 0
            when(params[0]) {
                "today" -> {
                    var j = 0
                    var k = 0
                    for(i in vocab.vocabulary.shuffled()) {
                        // In today mode, new words are those with an empty training history.
                        // Throughout this method, words whose reading has 12 or more characters
                        // are never used.
                        if(!(i.training.isEmpty()) || (i.hiragana.length >= 12)) {
                            continue
                        }
                        if(i.word == i.hiragana) {//単語が読みと同じ場合、選択問題を1つ作成
                            tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                            j++
                        } else if(i.word != i.meaning.split(", ")[0]) {//単語と意味の先頭が違う場合、選択問題と入力問題の2つを作成
                            // The choice entry gets the word's own training list and the input
                            // entry gets a copy, so the two questions made from one word don't
                            // share one list.
                            tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                            j++
                            tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training.toMutableList(), "input", vocab.level))
                            j++
                        } else {//単語と意味の先頭が同じ場合、入力問題を1つ作成
                            tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "input", vocab.level))
                            j++
                        }
                        count++
                        k++
                        if(k >= params[1]!!.toInt()) {//新規単語はparams[1]個
                            break
                        }
                    }
                    // Review words are added only after at least one new word was found. With no
                    // new words at all, the combined quota in the else branch goes to words
                    // already trained.
                    if(count != 0) {//新規単語がある場合
                        if(params[2]!! != "0") {//復習数が0でない場合
                            k = 0
                            for(i in vocab.vocabulary.shuffled()) {//定着度0でない単語だけ抜き取る
                                if(i.training.isEmpty() || (i.hiragana.length >= 12)) {
                                    continue
                                }
                                if(i.word == i.hiragana) {//単語が読みと同じ場合、選択問題を1つ作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                                    j++
                                } else if(i.word != i.meaning.split(", ")[0]) {//単語と意味の先頭が違う場合、選択問題と入力問題の2つを作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                                    j++
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training.toMutableList(), "input", vocab.level))
                                    j++
                                } else {//単語と意味の先頭が同じ場合、入力問題を1つ作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "input", vocab.level))
                                    j++
                                }
                                count++
                                k++
                                if(k >= params[2]!!.toInt()) {//復習単語はparams[2]個
                                    break
                                }
                            }
                        }
                    } else {//新規単語がない場合
                        // E.g. 5 new plus 3 review gives up to 8 trained words.
                        val m = params[1]!!.toInt() + params[2]!!.toInt()
                        k = 0
                        for(i in vocab.vocabulary.shuffled()) {//通算定着度0でなく、日本語12文字未満の単語だけ抜き取る
                            if(i.training.isEmpty() || (i.hiragana.length >= 12)) {
                                continue
                            }
                            if(i.word == i.hiragana) {//単語が読みと同じ場合、選択問題を1つ作成
                                tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                                j++
                            } else if(i.word == i.meaning.split(", ")[0]) {//単語と意味の先頭が同じ場合、入力問題を1つ作成
                                tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "input", vocab.level))
                                j++
                            } else {//それ以外の場合、選択問題と入力問題の2つを作成
                                tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                                j++
                                tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training.toMutableList(), "input", vocab.level))
                                j++
                            }
                            count++
                            k++
                            if(k >= m) {//取り出す単語をparams[1] + params[2]個とする
                                break
                            }
                        }
                    }
                }
                "exam" -> {
                    var j = 0
                    var k: Int
                    val size = jlpt!!.size - 1//jlptはN5からN1の順
                    for(i in 0..size) {
                        k = 0
                        // Exam picks ignore training history; only reading length filters words.
                        for(l in jlpt[i].vocabulary.shuffled()) {
                            if(l.hiragana.length >= 12) {
                                continue
                            }
                            if(l.word == l.hiragana) {//単語が読みと同じ場合、選択問題を作成
                                tasklist.add(j, Trainingdata(l.id, l.word, l.hiragana, l.meaning, l.nigate, l.training, "choice", jlpt[i].level))
                            } else if(l.word == l.meaning.split(", ")[0]) {//単語と意味の先頭が同じ場合、入力問題を作成
                                tasklist.add(j, Trainingdata(l.id, l.word, l.hiragana, l.meaning, l.nigate, l.training, "input", jlpt[i].level))
                            } else {//それ以外の場合、位置に応じて選択問題か入力問題を作成
                                // Each exam word gives exactly one question. Here j is the overall
                                // position, so a word with a distinct meaning becomes choice at
                                // even positions and input at odd ones, e.g. position 3 gives
                                // input.
                                if(j % 2 == 0) {
                                    tasklist.add(j, Trainingdata(l.id, l.word, l.hiragana, l.meaning, l.nigate, l.training, "choice", jlpt[i].level))
                                } else {
                                    tasklist.add(j, Trainingdata(l.id, l.word, l.hiragana, l.meaning, l.nigate, l.training, "input", jlpt[i].level))
                                }
                            }
                            j++
                            count++
                            k++
                            if(k >= 10) {//各級の単語はtasklistに10個ずつ
                                break
                            }
                        }
                    }
                    Log.e("Trainingdata: ", tasklist.toString())
                }
                "revise" -> {
                    var j = 0
                    var k = 0
                    // A revise session uses one question type. The "nigate" range also limits it
                    // to words flagged nigate.
                    if(params[3] == "choice") {
                        if(params[4] == "nigate") {
                            for(i in vocab.vocabulary.shuffled()) {//通算定着度0じゃなく、苦手な単語だけ、さらに日本語12文字未満の単語だけ抜き取る
                                if(i.training.isEmpty() || (i.nigate == false) || (i.hiragana.length >= 12)) {
                                    continue
                                }
                                // Words whose first meaning equals the word are passed over and
                                // don't count toward params[1].
                                if(i.word != i.meaning.split(", ")[0]) {//単語と意味の先頭が違う場合、選択問題を1つ作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                                    j++
                                    k++
                                    count++
                                }
                                if(k >= params[1]!!.toInt()) {//復習単語はparams[1]個
                                    break
                                }
                            }
                        } else {
                            for(i in vocab.vocabulary.shuffled()) {//通算定着度0じゃなく、さらに日本語12文字未満の単語だけ抜き取る
                                if(i.training.isEmpty() || (i.hiragana.length >= 12)) {
                                    continue
                                }
                                if(i.word != i.meaning.split(", ")[0]) {//単語と意味の先頭が違う場合、選択問題を1つ作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "choice", vocab.level))
                                    j++
                                    k++
                                    count++
                                }
                                if(k >= params[1]!!.toInt()) {//復習単語はparams[1]個
                                    break
                                }
                            }
                        }
                    } else {
                        if(params[4] == "nigate") {
                            for(i in vocab.vocabulary.shuffled()) {//通算定着度0じゃなく、苦手な単語だけ、さらに日本語12文字未満の単語だけ抜き取る
                                if(i.training.isEmpty() || (i.nigate == false) || (i.hiragana.length >= 12)) {
                                    continue
                                }
                                // Input questions need a word that differs from its reading; other
                                // words are passed over without counting.
                                if(i.word != i.hiragana) {//単語が読みと違う場合、入力問題を1つ作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "input", vocab.level))
                                    j++
                                    k++
                                    count++
                                }
                                if(k >= params[1]!!.toInt()) {//復習単語はparams[1]個
                                    break
                                }
                            }
                        } else {
                            for(i in vocab.vocabulary.shuffled()) {//通算定着度0じゃなく、さらに日本語12文字未満の単語だけ抜き取る
                                if(i.training.isEmpty() || (i.hiragana.length >= 12)) {
                                    continue
                                }
                                if(i.word != i.hiragana) {//単語が読みと違う場合、入力問題を1つ作成
                                    tasklist.add(j, Trainingdata(i.id, i.word, i.hiragana, i.meaning, i.nigate, i.training, "input", vocab.level))
                                    j++
                                    k++
                                    count++
                                }
                                if(k >= params[1]!!.toInt()) {//復習単語はparams[1]個
                                    break
                                }
                            }
                        }
                    }
                }
            }
            if(count == 0) {//count==0＝単語が選ばれていない＝データが読み込めていない
                return null
            } else if(count < 4) {
                // Runs only when 1 to 3 words were chosen. With 4 or more words, dummylist stays
                // empty and the fragments get an empty list.
                for(i in vocab.vocabulary.shuffled()) {//選択肢4択用のダミーの選択肢を作成
                    if(i.hiragana.length >= 12) {
                        continue
                    }
                    var flag = false
                    // Excludes any word already in tasklist, so a chosen word's own meaning
                    // doesn't come back as a dummy through its entry.
                    for(j in tasklist) {
                        if(i.id == j.id) {
                            flag = true
                            break
                        }
                    }
                    if(flag) {
                        continue
                    }
                    dummylist.add(i.meaning.split(", ")[0])
                    // lastIndex > 9 means size 11, so the loop stops after the eleventh meaning,
                    // or earlier if the word set runs out.
                    if(dummylist.lastIndex > 9) {//kotlinではdummylistの最後の要素番号はdummylist.lastIndex
                        break
                    }
                }
                Log.e("TrainingActivity", "tasklist: " + tasklist)
            }
            return "success"
        }

        /**
         * Checks only that the activity still exists. It then swaps the progress bar for the
         * "prepare" text and passes both lists on.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if(weakActivity.get() != null) {
                val activity = weakActivity.get()!!
                if(result == "success") {
                    val progress: ProgressBar = activity.findViewById(R.id.downloadProgressBar)
                    progress.visibility = View.INVISIBLE
                    val tv = activity.findViewById<TextView>(R.id.downloadText)
                    tv.visibility = View.INVISIBLE
                    val startText = activity.findViewById<TextView>(R.id.startText)
                    startText.visibility = View.VISIBLE
                    startText.text = activity.getString(R.string.training_text_prepare)
                    TrainingActivity.PrepareQuestionTask(activity, tasklist, dummylist).execute()
                } else {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(activity.getString(R.string.training_alert_novocab))
                            .setPositiveButton(activity.getString(R.string.training_alert_noted)) { dialog, id ->
                                activity.finish()
                            }
                            .show()
                }
            }
        }

        private fun downloadAudioFile(dm: DownloadManager, vs: VocabularySet, i: Int, type: String) {
            val filename = vs.category + "-" + vs.level + "/" + vs.vocabulary[i].id + "_" + type + ".mp3"
            val audio_url = "https://audio-host.example//app/vocabulary/audio/" + filename
            val inputFile = File(Environment.getExternalStorageDirectory().toString() + "/app/vocabulary/audio/" + filename)
            if(!inputFile.exists()) {
                val mp3Request = DownloadManager.Request(Uri.parse(audio_url))
                mp3Request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                mp3Request.setTitle(vs.vocabulary[i].id + "_" + type + ".mp3")
                mp3Request.setVisibleInDownloadsUi(true)
                mp3Request.setDestinationUri(Uri.fromFile(inputFile))
                dm.enqueue(mp3Request)
            } else {
                Log.e("Download mp3", inputFile.toString() + " already exists.")
            }
        }
    }

    /**
     * Pauses between building and showing the questions, then hands the same lists to
     * StartQuestionTask.
     */
    class PrepareQuestionTask(activity: Activity, tl: List<Trainingdata>, dl: List<String>): AsyncTask<String, String, String>() {
        private val weakActivity = WeakReference(activity)
        private val tasklist: List<Trainingdata> = tl
        private val dummylist: List<String> = dl

        override fun doInBackground(vararg params: String?): String {
            // Sleeps on the AsyncTask worker thread, so the "prepare" text stays visible for about
            // a second without blocking the UI.
            Thread.sleep(1000)

            return "success"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if(result == "success") {
                // Stops when the activity has been collected; the finishing check below stops it
                // after back was pressed during loading.
                val activity = weakActivity.get() as TrainingActivity? ?: return
                if(!activity.isFinishing) {
                    val tv = activity.findViewById<TextView>(R.id.startText)
                    tv.text = activity.getString(R.string.training_text_start)
                    TrainingActivity.StartQuestionTask(activity, tasklist, dummylist).execute()
                }
            }
        }
    }

    /**
     * Second one-second pause, after which the first question fragment replaces the loading views.
     */
    class StartQuestionTask(activity: Activity, tl: List<Trainingdata>, dl: List<String>): AsyncTask<String, String, String>() {
        private val weakActivity = WeakReference(activity)
        private val tasklist: List<Trainingdata> = tl
        private val dummylist: List<String> = dl

        override fun doInBackground(vararg params: String?): String {
            Thread.sleep(1000)

            return "success"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if(result == "success") {
                val activity = weakActivity.get() as TrainingActivity? ?: return
                if(!activity.isFinishing) {
                    // tasklist is non-empty here, because DownloadFileTask returns null for zero
                    // words. The first question's type picks the fragment, index 0 is the starting
                    // question, and dummylist is shuffled anew for the session.
                    if(tasklist[0].type == "choice") {
                        val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                        // commitAllowingStateLoss lets the replace go through even if the
                        // activity's state was already saved during the wait, where a plain commit
                        // would throw.
                        ft.replace(R.id.frameLayout, ChoiceQuestionFragment.newInstance(0, tasklist, dummylist.shuffled())).commitAllowingStateLoss()
                    } else {
                        val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                        ft.replace(R.id.frameLayout, InputQuestionFragment.newInstance(0, tasklist, dummylist.shuffled())).commitAllowingStateLoss()
                    }
                    val startText = activity.findViewById<TextView>(R.id.startText)
                    // The start text is hidden only once the fragment transaction has been
                    // committed.
                    startText.visibility = View.INVISIBLE
                }
            }
        }
    }
}
