package com.ralrenix.kei.jpvocabulary

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.squareup.moshi.Moshi
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Stores the settings that the first-launch pages would have written. */
fun storeSettings(level: String = "JLPT N5", newNumber: String = "5", reviseNumber: String = "0") {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("USER_ID", "7" + "20261218120000").putString("USER_NAME", "王").putString("SCHOOL_NAME", "独学")
            .putString("COUNTRY_NAME", "中国").putString("CITY_NAME", "上海市").putString("PURPOSE_LEVEL", level)
            .putString("NEW_NUMBER", newNumber).putString("REVISE_NUMBER", reviseNumber).commit()
}

fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the activity that [from] asked for, as the system would. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
    check(intent.component!!.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs posted work and finished background tasks until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Holds the AsyncTasks started from now on, which run one after another, until the latch is counted down. */
fun holdTasks() = CountDownLatch(1).also { AsyncTask.SERIAL_EXECUTOR.execute { it.await() } }

/** Waits for the AsyncTasks started so far, then runs what they posted. */
fun finishTasks() {
    val done = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    waitUntil { done.count == 0L }
    idle()
}

fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

fun AppCompatActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.frameLayout)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

fun Fragment.click(id: Int) = view!!.findViewById<View>(id).performClick()

fun readAsset(level: String): VocabularySet = Moshi.Builder().build().adapter(VocabularySet::class.java)
        .fromJson(RuntimeEnvironment.getApplication().assets.open("vocabulary_JLPT_$level.json").bufferedReader().readText())!!

/** Every shipped word by its spelling. */
val words: Map<String, Vocabulary> by lazy { listOf("N1", "N2", "N3", "N4", "N5").flatMap { readAsset(it).vocabulary }.associateBy { it.word } }

/** Writes the level's vocabulary as the app saves it, after [change]. */
fun saveVocabulary(level: String, change: (Vocabulary) -> Unit) {
    val set = readAsset(level)
    set.vocabulary.forEach(change)
    File(RuntimeEnvironment.getApplication().filesDir, "text").apply { mkdirs() }.resolve("vocabulary_JLPT_$level.json")
            .writeText(Moshi.Builder().build().adapter(VocabularySet::class.java).toJson(set))
}

fun savedVocabulary(level: String): VocabularySet = Moshi.Builder().build().adapter(VocabularySet::class.java)
        .fromJson(File(RuntimeEnvironment.getApplication().filesDir, "text/vocabulary_JLPT_$level.json").readText())!!

fun trained(correct: Boolean) = mutableListOf(TrainingHistory("choice", correct, "20261201", 80))

/** The word of the question on screen. */
fun TrainingActivity.asked(): String {
    val question = shown()!!
    return question.text(if (question is ChoiceQuestionFragment) R.id.questionTextC else R.id.questionTextI)
}

/** Answers the question on screen as a user would, and waits [then] ms, by default for the next screen. */
fun TrainingActivity.answer(right: Boolean, reading: (Vocabulary) -> String = { it.hiragana.split("<>")[0] }, then: Long = 2000) {
    val question = shown()!!
    val vocabulary = words.getValue(asked())
    if (question is ChoiceQuestionFragment) {
        val meaning = vocabulary.meaning.split(", ")[0]
        listOf(R.id.answerButton1, R.id.answerButton2, R.id.answerButton3, R.id.answerButton4)
                .map { question.view!!.findViewById<Button>(it) }.first { (it.text == meaning) == right }.performClick()
    } else {
        question.view!!.findViewById<EditText>(R.id.answerEditI).setText(if (right) reading(vocabulary) else "x")
        question.click(R.id.answerButtonI)
    }
    advance(then)
}

/** Walks the session, answering by [right], and returns each word and question type. */
fun TrainingActivity.walk(right: (Int) -> Boolean = { true }): List<Pair<String, String>> {
    waitUntil { shown() != null }
    val asked = mutableListOf<Pair<String, String>>()
    while (shown() !is ResultFragment) {
        asked += asked() to (if (shown() is ChoiceQuestionFragment) "choice" else "input")
        answer(right(asked.size - 1))
    }
    return asked
}
