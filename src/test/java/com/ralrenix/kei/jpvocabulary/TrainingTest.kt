package com.ralrenix.kei.jpvocabulary

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TrainingTest {
    private val today = SimpleDateFormat("yyyyMMdd").format(Date())

    /** The questions DownloadFileTask makes of one word: choice, input or both. */
    private fun types(word: Vocabulary) = when {
        word.word == word.hiragana -> listOf("choice")
        word.word == word.meaning.split(", ")[0] -> listOf("input")
        else -> listOf("choice", "input")
    }

    private fun startFromHome(): Pair<MainActivity, TrainingActivity> {
        val main = launchMain()
        (main.shown() as HomeFragment).click(R.id.startButton)
        return main to follow(main, TrainingActivity::class.java)
    }

    private fun reviseTab(): Pair<MainActivity, ReviseFragment> {
        val main = launchMain()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_revise
        waitUntil { main.shown() is ReviseFragment }
        return main to main.shown() as ReviseFragment
    }

    @Test
    fun todaysTrainingAsksNewWordsAndSavesTheResult() {
        storeSettings(newNumber = "5")
        prefs().edit().putString("STUDY_DATES", "20261201").commit()
        // four studied words leave two new words that make one question, so at least three of the
        // five new words are asked both ways
        val studied = setOf("学校", "水", "ありがとう", "テレビ")
        saveVocabulary("N5") { if (it.word in studied) it.training = trained(true) }
        val (_, training) = startFromHome()
        assertEquals("準備中…", training.text(R.id.startText))
        waitUntil { training.shown() != null }
        val first = training.shown()!!
        assertTrue(first.text(if (first is ChoiceQuestionFragment) R.id.numberTextC else R.id.numberTextI).startsWith("1 / "))

        // the first word asked both ways is answered wrong as a choice and right by its reading
        var wrong = -1
        val streaks = mutableListOf<String>()
        val asked = training.walk { index ->
            val question = training.shown()!!
            val streak = question.view!!.findViewById<TextView>(if (question is ChoiceQuestionFragment) R.id.consecutiveTextC else R.id.consecutiveTextI)
            streaks += if (streak.visibility == View.VISIBLE) streak.text.toString() else ""
            if (wrong < 0 && question is ChoiceQuestionFragment && types(words.getValue(training.asked())).size == 2) wrong = index
            index != wrong
        }
        val askedWords = asked.map { it.first }.distinct()
        assertEquals(5, askedWords.size)
        for (word in askedWords) assertEquals(types(words.getValue(word)), asked.filter { it.first == word }.map { it.second })
        // a streak counts only the right answers in a row, from two upward
        assertEquals(asked.indices.map { index ->
            val right = (0 until index).reversed().takeWhile { it != wrong }.size
            if (index > 1 && right > 1) "${right}問連続正解！" else ""
        }, streaks)

        val result = training.shown() as ResultFragment
        assertEquals(askedWords, result.vocablist.map { it.word })
        val missed = setOf(asked[wrong].first)
        assertEquals(missed, result.vocablist.filter { it.nigate }.map { it.word }.toSet())
        // the user marks one more word as nigate on its row
        val list = result.view!!.findViewById<RecyclerView>(R.id.resultRecyclerView)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { !it.findViewById<CheckBox>(R.id.nigateCheck).isChecked }
        row.findViewById<CheckBox>(R.id.nigateCheck).performClick()
        val nigate = result.vocablist.filter { it.nigate }.map { it.word }.toSet()
        assertEquals(missed.size + 1, nigate.size)

        training.onBackPressed()
        assertTrue(training.isFinishing)
        val saved = savedVocabulary("N5").vocabulary
        assertEquals(askedWords.toSet() + studied, saved.filter { it.training.isNotEmpty() }.map { it.word }.toSet())
        // each answer is saved once, newest first: [input true, choice false] for the word answered wrong
        for (word in askedWords) assertEquals(asked.indices.filter { asked[it].first == word }.reversed().map { asked[it].second to (it != wrong) },
                saved.first { it.word == word }.training.map { it.type to it.correct })
        assertEquals(nigate, saved.filter { it.nigate }.map { it.word }.toSet())
        assertEquals("$today<>20261201", prefs().getString("STUDY_DATES", ""))

        val home = launchMain().shown() as HomeFragment
        assertEquals(listOf("2", "${9 - nigate.size}", "${nigate.size}", "6", "もっと学習する"),
                listOf(R.id.textDayCount, R.id.textWordCount1, R.id.textWordCount2, R.id.textWordCount3, R.id.startButton).map { home.text(it) })
        assertEquals(home.getString(R.string.home_text_dailyadvice2), home.text(R.id.messageText))
    }

    @Test
    fun withNoNewWordsTodayTakesStudiedWordsAndStudyDatesGainTodayOnce() {
        storeSettings(newNumber = "5", reviseNumber = "5")
        saveVocabulary("N5") { it.training = trained(true) }
        prefs().edit().putString("STUDY_DATES", today).commit()
        val home = launchMain().shown() as HomeFragment
        assertEquals("復習する", home.text(R.id.startButton))

        val training = Robolectric.buildActivity(TrainingActivity::class.java, Intent().putExtra("TRAINING_MODE", "today")).setup().get()
        val asked = training.walk()
        // NEW_NUMBER plus REVISE_NUMBER studied words, none with a reading of 12 or more characters
        assertEquals(10, asked.map { it.first }.distinct().size)
        assertTrue(asked.all { words.getValue(it.first).hiragana.length < 12 })
        training.onBackPressed()
        assertEquals(today, prefs().getString("STUDY_DATES", ""))
    }

    @Test
    fun reviseTakesOnlyTheWordsThatQualify() {
        storeSettings()
        saveVocabulary("N5") {
            when (it.word) {
                "今日", "水", "ありがとう" -> { it.training = trained(false); it.nigate = true }
                "先生" -> it.training = trained(true)
            }
        }
        val (main, tab) = reviseTab()
        assertEquals(listOf("苦手な単語のみ（2語）", "学習済みの単語すべて（4語）", "苦手な単語のみ（2語）", "学習済みの単語すべて（4語）"),
                listOf(R.id.reviseButton1, R.id.reviseButton2, R.id.reviseButton3, R.id.reviseButton4).map { tab.text(it) })

        tab.click(R.id.reviseButton1)
        var training = follow(main, TrainingActivity::class.java)
        waitUntil { training.shown() != null }
        // two words: the four choices are the answer, the other word and two dummy meanings
        val choice = training.shown() as ChoiceQuestionFragment
        val texts = listOf(R.id.answerButton1, R.id.answerButton2, R.id.answerButton3, R.id.answerButton4).map { choice.text(it) }
        assertEquals(4, texts.toSet().size)
        assertTrue(words.getValue(training.asked()).meaning.split(", ")[0] in texts)
        assertTrue(texts.all { text -> readAsset("N5").vocabulary.any { it.meaning.split(", ")[0] == text } })
        assertEquals(setOf("今日" to "choice", "ありがとう" to "choice"), training.walk().toSet())

        tab.click(R.id.reviseButton3)
        training = follow(main, TrainingActivity::class.java)
        waitUntil { training.shown() != null }
        val asked = mutableSetOf<String>()
        while (training.shown() is InputQuestionFragment) {
            val question = training.shown() as InputQuestionFragment
            asked += training.asked()
            // 今日 is answered with its second reading, 水 wrongly: the right reading is shown
            val right = training.asked() == "今日"
            question.view!!.findViewById<EditText>(R.id.answerEditI).setText(if (right) "こんにち" else "すい")
            question.click(R.id.answerButtonI)
            assertEquals(View.VISIBLE, question.view!!.findViewById<View>(if (right) R.id.circleImageI else R.id.crossImageI).visibility)
            assertEquals(if (right) "すばらしい！" else "不正解", question.text(R.id.commentTextI))
            assertEquals(if (right) "" else "みず", question.text(R.id.answerTextI))
            advance(2000)
        }
        assertEquals(setOf("今日", "水"), asked)
        val result = (training.shown() as ResultFragment).vocablist.associateBy { it.word }
        val record = result.getValue("今日").training[0]
        assertEquals(TrainingHistory("input", true, today, record.lefttime), record)
        assertEquals(listOf(false, true), listOf("今日", "水").map { result.getValue(it).nigate })
    }

    @Test
    fun reviseWithNothingToAskOrNoVocabularyShowsTheAlert() {
        storeSettings(level = "JLPT N6")
        val (main, tab) = reviseTab()
        assertEquals("Vocabulary data file doesn't exist.", ShadowToast.getTextOfLatestToast())
        assertEquals("苦手な単語のみ（0語）", tab.text(R.id.reviseButton1))
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        waitUntil { main.shown() is HomeFragment }
        assertEquals("0", (main.shown() as HomeFragment).text(R.id.textWordCount3))

        storeSettings()
        val training = Robolectric.buildActivity(TrainingActivity::class.java, Intent().putExtra("TRAINING_MODE", "revise")
                .putExtra("QUESTION_TYPE", "choice").putExtra("VOCAB_RANGE", "studied")).setup().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("出題できる単語がありません。", shadowOf(alert).title)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(training.isFinishing)
    }

    @Test
    fun aRecycledResultRowShowsOnlyItsOwnItem() {
        val items = listOf(Vocabulary("N5_1", "水", "みず", "水", false, trained(true)), Vocabulary("N5_2", "今日", "きょう", "今天", true, trained(false)))
        val changed = mutableListOf<Int>()
        val adapter = ResultRecyclerViewAdapter(items, RuntimeEnvironment.getApplication(), "today")
        adapter.setOnCheckedChangeListener(object : ResultRecyclerViewAdapter.CheckboxChangeListener {
            override fun onChange(view: View, data: Vocabulary, position: Int) { changed += position }
        })
        val row = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        for (position in listOf(0, 1, 0)) adapter.onBindViewHolder(row, position)
        assertEquals(listOf(false, true), items.map { it.nigate })
        assertEquals(emptyList<Int>(), changed)
        assertFalse(row.itemView.findViewById<CheckBox>(R.id.nigateCheck).isChecked)
    }

    @Test
    fun leavingOrTurningTheScreenMidSessionKeepsTheSessionGoing() {
        storeSettings()
        val controller = Robolectric.buildActivity(TrainingActivity::class.java, Intent().putExtra("TRAINING_MODE", "today")).setup()
        var training = controller.get()
        // home during the preparation delay, then during an answer's feedback: the questions come all the same
        controller.pause().saveInstanceState(Bundle()).stop()
        waitUntil { training.shown() != null }
        controller.restart().resume()
        val first = training.shown()!!
        training.answer(true, then = 0)
        controller.pause().saveInstanceState(Bundle()).stop()
        advance(2000)
        controller.restart().resume()
        assertTrue(training.shown() !== first)

        // a pause and resume after a late answer doesn't run the timer of the answered question on
        val question = training.shown()!!
        advance(9000)
        training.answer(true, then = 0)
        controller.pause().resume()
        advance(1000)
        assertEquals("正解", question.text(if (question is ChoiceQuestionFragment) R.id.commentTextC else R.id.commentTextI))
        advance(1000)

        // a turned screen starts the session again, from a question or from the result
        for (walk in listOf(false, true)) {
            if (walk) training.walk()
            controller.recreate()
            training = controller.get()
            waitUntil { training.shown() != null }
            val restarted = training.shown()!!
            assertTrue(restarted.text(if (restarted is ChoiceQuestionFragment) R.id.numberTextC else R.id.numberTextI).startsWith("1 / "))
        }

        // the screen is left during an answer's feedback
        training.answer(true, then = 0)
        training.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        controller.pause().stop().destroy()
        advance(2000)
    }

    @Test
    fun backDuringAQuestionPausesTheTimerUntilNo() {
        storeSettings()
        val (_, training) = startFromHome()
        waitUntil { training.shown() != null }
        val question = training.shown()!!
        val bar = question.view!!.findViewById<ProgressBar>(if (question is ChoiceQuestionFragment) R.id.questionProgressBarC else R.id.questionProgressBarI)
        advance(3000)
        val left = bar.progress
        assertTrue(left in 60..75)

        training.findViewById<View>(R.id.backButton).performClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("学習を中断しますか？", shadowOf(alert).title)
        advance(5000)
        assertEquals(left, bar.progress)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        advance(1000)
        // the new timer ticks once as it starts, then every 100 ms
        assertEquals(left - 11, bar.progress)
        // the rest of the time runs out: a timeout is a wrong answer
        advance(left * 100L)
        assertEquals("不正解", question.text(if (question is ChoiceQuestionFragment) R.id.commentTextC else R.id.commentTextI))

        advance(2000)
        training.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(training.isFinishing)
        assertFalse(File(training.filesDir, "text/vocabulary_JLPT_N5.json").exists())
    }
}
