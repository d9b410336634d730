/*
 * Robolectric tests of the exam: the Exam tab's monthly ranking, a run that ends at the third
 * mistake, the parts of the exam score, picture upload failures, and sharing a practice result. A
 * VocabServer is built before each test and stopped after it. Tests add ranking rows by requesting
 * its ranking endpoint directly. Helpers switch to the Exam tab, read the ranking rows, store a
 * user picture and start an exam, waiting with waitUntil before they read views.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import vocabserver.VocabServer
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.net.URL
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExamTest {
    private lateinit var server: VocabServer
    /**
     * The user id that the stored settings carry; it is used to look up the uploaded picture.
     */
    private val userId = "720261218120000"

    @Before
    fun startServer() {
        // Built on port 443 for each test. The upload-failure test stops and rebuilds it, so
        // stopServer always has a server to stop.
        server = VocabServer(443, System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray())
    }

    @After
    fun stopServer() = server.stop()

    private fun examTab(main: MainActivity): ExamFragment {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_exam
        // Selecting the item swaps the fragment asynchronously, so the tab is read only once it is
        // shown.
        waitUntil { main.shown() is ExamFragment }
        return main.shown() as ExamFragment
    }

    private fun ranking(tab: ExamFragment): List<List<String>> {
        val list = tab.view!!.findViewById<RecyclerView>(R.id.rankingRecyclerView)
        // The adapter is set when the ranking answer arrives. The extra 100 ms lets the rows be
        // laid out before childCount is read.
        waitUntil { list.adapter != null }
        advance(100)
        // Each row becomes rank, name, school, hometown and score, in that order, read from the
        // laid-out child views.
        return (0 until list.childCount).map { row ->
            listOf(R.id.ranknumText, R.id.rankernameText, R.id.schoolnameText, R.id.hometownText, R.id.scoreText)
                    .map { list.getChildAt(row).findViewById<android.widget.TextView>(it).text.toString() }
        }
    }

    /**
     * A missing picture reads as null instead of throwing, so waitUntil can poll until the upload
     * lands.
     */
    private fun picture(id: String) = try {
        URL("https://vocabulary-images.example/app/vocabulary/image/$id.jpg").readBytes()
    } catch (e: FileNotFoundException) {
        null
    }

    /** A user picture as the Settings tab stores it. */
    private fun storePicture() {
        // parentFile.mkdirs creates the image folder so the JPEG can be written into it.
        val jpeg = File(RuntimeEnvironment.getApplication().filesDir, "image/20261218120000.jpg").apply { parentFile!!.mkdirs() }
        jpeg.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // commit writes synchronously, so the setting is in place before the exam starts.
        prefs().edit().putString("USERPIC_URI", jpeg.path).commit()
    }

    /** The exam as the Exam tab starts it, with a stored user picture. */
    private fun takeExam(main: MainActivity): TrainingActivity {
        storePicture()
        examTab(main).click(R.id.takeButton)
        val exam = follow(main, TrainingActivity::class.java)
        // The exam mode is what makes the question fragments show hearts and end at the third
        // mistake.
        assertEquals("exam", exam.intent.getStringExtra("TRAINING_MODE"))
        return exam
    }

    @Test
    fun examTabShowsThisMonthsRanking() {
        storeSettings()
        val main = launchMain()
        var tab = examTab(main)
        // The server has no rows yet, so the tab answers with its no-data toast.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ランキングデータがありません。", ShadowToast.getTextOfLatestToast())
        assertEquals("月間ランキング " + SimpleDateFormat("yyyy年MM月").format(Date()), tab.text(R.id.titleText2))

        // Adds two rows with scores 4000 and 5000. The first name is sent percent-encoded and
        // comes back decoded.
        URL("https://www.vocab-server.example/app/vocabulary/php/ExamDataApi.php?id=3&name=%E6%9D%8E&school=a&hometown=b&score=4000").readBytes()
        URL("https://www.vocab-server.example/app/vocabulary/php/ExamDataApi.php?id=4&name=c&school=d&hometown=e&score=5000").readBytes()
        // Leaving for Home and returning makes the tab load the ranking again.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        idle()
        tab = examTab(main)
        // Rows are ordered by score, highest first, and numbered from 1.
        assertEquals(listOf(listOf("1", "c", "d", "e", "5000"), listOf("2", "李", "a", "b", "4000")), ranking(tab))

        // With no active network, taking the exam is refused with a toast instead of starting.
        shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        tab.click(R.id.takeButton)
        assertEquals("インターネットに接続できません。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun examEndsAtTheThirdMistakeAndSendsTheScore() {
        storeSettings()
        // A 5000 row already on the server places this run second.
        URL("https://www.vocab-server.example/app/vocabulary/php/ExamDataApi.php?id=4&name=c&school=d&hometown=e&score=5000").readBytes()
        val main = launchMain()
        val exam = takeExam(main)
        waitUntil { exam.shown() != null }
        val asked = mutableListOf<String>()
        // Two right answers, then two wrong. The fifth answer below, also wrong, is the third
        // mistake.
        for (right in listOf(true, true, false, false)) {
            asked += exam.asked()
            exam.answer(right)
        }
        // two mistakes hide two of the three hearts
        val question = exam.shown()!!
        val hearts = if (question is ChoiceQuestionFragment) listOf(R.id.heartImage1C, R.id.heartImage2C, R.id.heartImage3C)
                     else listOf(R.id.heartImage1I, R.id.heartImage2I, R.id.heartImage3I)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), hearts.map { question.view!!.findViewById<View>(it).visibility })
        asked += exam.asked()
        exam.answer(false)

        // N5 first; words that suit both kinds alternate by position
        asked.forEachIndexed { i, word ->
            val vocabulary = words.getValue(word)
            assertTrue(vocabulary.id.startsWith("N5"))
            // A word equal to its reading can only be a choice question, and one equal to its
            // first meaning only an input question. The rest take choice at even positions and
            // input at odd ones.
            val expected = when {
                vocabulary.word == vocabulary.hiragana -> "choice"
                vocabulary.word == vocabulary.meaning.split(", ")[0] -> "input"
                i % 2 == 0 -> "choice"
                else -> "input"
            }
            assertEquals(expected, (exam.shown() as ResultFragment).vocablist[i].training[0].type)
        }

        val result = exam.shown() as ResultFragment
        // The result holds only the five questions asked, not the whole task list.
        assertEquals(5, result.vocablist.size)
        assertEquals(listOf("正解数（2問）", "600", "200", "連続正解ボーナス（2問）", "200", "0", "0", "1000", "入門レベル"),
                listOf(R.id.itemText1, R.id.valueText1, R.id.valueText2, R.id.itemText3, R.id.valueText3, R.id.valueText4,
                        R.id.valueText5, R.id.valueText6, R.id.valueText9).map { result.text(it) })
        // The rank comes from the server after the upload, so the test waits until the placeholder
        // is replaced.
        waitUntil { result.text(R.id.valueText8) != "n/a" }
        assertEquals(listOf("1000", "2", "2"), listOf(R.id.valueText7, R.id.valueText8, R.id.unitText8B).map { result.text(it) })
        // The picture upload runs separately; polling by user id shows when it has arrived.
        waitUntil { picture(userId) != null }

        result.click(R.id.shareButton2)
        val share = follow(exam, ShareActivity::class.java)
        val url = shadowOf(share.findViewById<WebView>(R.id.shareWebView)).lastLoadedUrl
        // The share page receives the exam mode, the score and the rank out of all entries.
        assertTrue(url, url.contains("&mode=exam&") && url.contains("&point=1000&self=2&all=2&"))

        val tab = examTab(launchMain())
        // The new run's row shows the stored name, school and hometown at rank 2.
        assertEquals(listOf(listOf("1", "c", "d", "e", "5000"), listOf("2", "王", "独学", "中国 上海市", "1000")), ranking(tab))
    }

    @Test
    fun scorePartsAndEstimatedLevel() {
        storeSettings()
        // Eight right N1 answers at the given ticks left, and two wrong N2 answers at 0, each with
        // a single record.
        val correct = listOf(90, 50, 10, 90, 90, 90, 90, 90).mapIndexed { i, left ->
            Trainingdata("N1_$i", "w$i", "r$i", "m$i", false, mutableListOf(TrainingHistory("choice", true, "20261218", left)), "choice", "N1")
        }
        val wrong = (8..9).map { Trainingdata("N2_$it", "w$it", "r$it", "m$it", true, mutableListOf(TrainingHistory("input", false, "20261218", 0)), "input", "N2") }
        // A bare activity with the exam mode extra lets ResultFragment be tested without the
        // question flow.
        val host = Robolectric.buildActivity(FragmentActivity::class.java, Intent().putExtra("TRAINING_MODE", "exam")).setup().get()
        val result = ResultFragment.newInstance(correct + wrong)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, result, "RESULT_FRAGMENT_TAG").commitNow()
        // 8 right: 2400 points; speed 5 x 100 + 30 + 0; a run of 8: (7 + 1) x 100; N1: 8 x 100; one life left: 3000
        assertEquals(listOf("2400", "630", "800", "800", "3000", "7630", "JLPT N1"),
                listOf(R.id.valueText1, R.id.valueText2, R.id.valueText3, R.id.valueText4, R.id.valueText5, R.id.valueText6, R.id.valueText9)
                        .map { result.text(it) })
        waitUntil { result.text(R.id.valueText8) != "n/a" }
        // No rows exist on the server in this test, so the run ranks 1 of 1.
        assertEquals(listOf("7630", "1", "1"), listOf(R.id.valueText7, R.id.valueText8, R.id.unitText8B).map { result.text(it) })

        // a run still going at the end counts too
        val endsOnARun = ResultFragment.newInstance(wrong.take(1) + correct)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, endsOnARun).commitNow()
        assertEquals("800", endsOnARun.text(R.id.valueText3))
        finishTasks()
    }

    /** Starts the exam as the Exam tab does and answers three questions wrong. */
    private fun examToResult(): Pair<ActivityController<TrainingActivity>, TrainingActivity> {
        // setup drives the activity through create, start and resume, so the first question
        // appears.
        val controller = Robolectric.buildActivity(TrainingActivity::class.java, Intent().putExtra("TRAINING_MODE", "exam")).setup()
        waitUntil { controller.get().shown() != null }
        // Three mistakes end an exam run, so this lands on the result.
        repeat(3) { controller.get().answer(false) }
        return controller to controller.get()
    }

    @Test
    fun pictureUploadFailuresAreShownOnlyWhileTheResultIs() {
        storeSettings()
        // a folder stands where the picture was saved, so it can't be loaded
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "image/20261218120000.jpg").apply { mkdirs() }
        prefs().edit().putString("USERPIC_URI", folder.path).commit()
        examToResult()
        finishTasks()
        assertEquals("サーバーに接続できません。", ShadowToast.getTextOfLatestToast())

        // the result is shared and closed while the server holds the upload, which then fails
        folder.delete()
        storePicture()
        server.stop()
        // A bound socket that never answers holds the upload open. Non-blocking accept returns
        // null until the client connects.
        ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 443)).use { silent ->
            silent.configureBlocking(false)
            val (controller, exam) = examToResult()
            var upload: SocketChannel? = null
            waitUntil { silent.accept()?.also { upload = it } != null }
            (exam.shown() as ResultFragment).click(R.id.shareButton2)
            // The activity is torn down while the upload still waits. Closing the socket then
            // makes the upload fail with no result left to show it on.
            controller.pause().stop().destroy()
            upload!!.close()
        }
        finishTasks()
        // Rebuilt after the raw socket has released port 443, so stopServer has a server to stop.
        server = VocabServer(443, System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray())
    }

    @Test
    fun practiceResultSharesDaysLevelAndWords() {
        storeSettings(newNumber = "5")
        val training = Robolectric.buildActivity(TrainingActivity::class.java, Intent().putExtra("TRAINING_MODE", "today")).setup().get()
        training.walk()
        (training.shown() as ResultFragment).click(R.id.shareButton)
        // Sharing records today once in STUDY_DATES, whose entries are joined by "<>".
        assertEquals("1", prefs().getString("STUDY_DATES", "")!!.split("<>").size.toString())
        val share = follow(training, ShareActivity::class.java)
        val url = shadowOf(share.findViewById<WebView>(R.id.shareWebView)).lastLoadedUrl
        // The share link carries the user id, the percent-encoded name, the mode, the study days,
        // the level and the new-word count.
        assertTrue(url, url.startsWith("https://www.vocabulary-share.example/app/vocabulary/php/ShareScreen.php?userid=$userId&username=%E7%8E%8B&mode=today&days=1&level=JLPT%20N5&number=5&"))
        share.findViewById<View>(R.id.shareButton3).performClick()
        // Without the messaging app installed, this button only shows a toast.
        assertEquals("WeChatがインストールされていません。", ShadowToast.getTextOfLatestToast())
        share.findViewById<View>(R.id.backButton2).performClick()
        assertTrue(share.isFinishing)
    }
}
