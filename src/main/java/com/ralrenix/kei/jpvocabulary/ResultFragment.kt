/*
 * Turns a list of answered tasks into a results screen. onCreate walks the tasks once to compute
 * the score parts, an estimated JLPT level and a per-word list with merged training records.
 * onCreateView then picks the exam layout or the practice layout from the host activity's
 * TRAINING_MODE extra. In exam mode the fragment sends the total score with profile fields from
 * default shared preferences through WriteDataTask, whose callback writes the user's monthly
 * point, rank and participant count into the inflated view, while WriteImageTask separately
 * uploads the stored profile picture as JPEG bytes. Both tasks hold the fragment weakly and drop
 * their result once it is detached, and the share buttons hand the shown figures to ShareActivity
 * and close the host activity.
 */
package com.ralrenix.kei.jpvocabulary

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.squareup.moshi.Moshi

import kotlinx.android.synthetic.main.fragment_exam_result.view.*
import kotlinx.android.synthetic.main.fragment_result.view.*

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutionException

/**
 * A fragment as the main page for results after training or examing.
 */
class ResultFragment : Fragment() {

    /**
     * These three are filled only by WriteDataTask from the ranking response and are shown in the
     * exam layout's valueText7, valueText8 and unitText8B.
     */
    private var monthlypoint = 0  //exam
    private var monthlyrank = 0   //exam
    private var monthlypaticipant = 0 //exam
    /**
     * Assigned in onCreateView before any network task starts, so WriteDataTask's callback and the
     * share listeners can reach the inflated layout.
     */
    lateinit var pview: View  //need to inherit rankingpoint/rank/paticipant when sending info

    /**
     * Read from preferences in onCreateView; used as the upload id and to find the user's row in
     * the ranking list.
     */
    private var userId = ""       //exam
    private var estimatedLevel = ""
    /**
     * 300 per correct answer; it is divided back by 300 for display as the correct count.
     */
    private var correctPoint = 0    //exam  === NCpoint
    private var speedBonus = 0      //exam  === SB
    private var consectiveBonus = 0 // === CB
    private var difficultyBonus = 0 //exam  === DB
    private var lifeBonus = 0       //exam  === LB for each life
    /**
     * Set directly by newInstance rather than through the arguments bundle, so it exists only on
     * instances built there.
     */
    private lateinit var tasklist : List<Trainingdata>
    /**
     * Holds one entry per distinct word id, in first-seen order; the result list adapter and the
     * checkbox listeners both work on it.
     */
    lateinit var vocablist: MutableList<Vocabulary>


    companion object {

        @JvmStatic
        fun newInstance(taskList: List<Trainingdata>)
                = ResultFragment().apply {
            // The empty bundle marks the instance as built by newInstance; onCreate scores
            // tasklist only when arguments is non-null.
            arguments = Bundle()
            this.tasklist = taskList

        }

    }

    /**
     * Uploads a picture: params[0] is the image path and params[1] the upload URL. The result is
     * the server's response body, or an empty string on any failure.
     */
    class WriteImageTask (fragment: ResultFragment, private val glide: RequestManager, private val jpg: ByteArrayOutputStream): AsyncTask<String, String, String>() {
        private val weakFragment: WeakReference<ResultFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: String?): String? {
            // get userpic image bitmap; a picture that can't be loaded fails the upload
            try {
                // Blocks this background thread until Glide has decoded the image; a blocking
                // submit().get() like this can't run on the main thread.
                val bitmap = this.glide.asBitmap().load(params[0]).submit().get()
                // Quality 100 keeps full JPEG quality, and the bytes accumulate in the stream the
                // caller passed in.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, this.jpg)
            } catch (e: ExecutionException) {
                e.printStackTrace()
                return ""
            }

            var resultText = ""
            var con: HttpURLConnection? = null
            var bos: BufferedOutputStream
            var br: BufferedReader

            try {
                val url = URL(params[1])
                con = url.openConnection() as HttpURLConnection
                // Both timeouts are in milliseconds: 20 s to connect and 10 s per read.
                con.readTimeout = 10000
                con.connectTimeout = 20000
                con.requestMethod = "POST"
                con.doOutput = true
                con.doInput = true
                con.useCaches = false
                // Redirects are not followed, so a 3xx reply is handled as the final response.
                con.instanceFollowRedirects = false

                con.connect()


                bos = BufferedOutputStream(con.outputStream)

                // The body is the raw JPEG bytes with no multipart framing; the user id travels
                // only in the URL query.
                bos.write(this.jpg.toByteArray())
                bos.flush()
                bos.close()

                br = BufferedReader(InputStreamReader(con.inputStream))
                val sb = StringBuffer()

                while (true) {
                    // readLine strips line breaks, so a multi-line reply is joined into one
                    // string.
                    val line = br.readLine() ?: break
                    sb.append(line)
                }
                resultText = sb.toString()

            } catch (e: MalformedURLException) {
                // Both failure paths return an empty string, which onPostExecute treats as having
                // no connection.
                e.printStackTrace()
                return ""
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            } finally {
                // Disconnect runs on every path, including the early returns.
                con?.disconnect()
            }
            return resultText
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // The fragment may have been collected or detached while the upload ran; in that case
            // the result is dropped.
            val fragment = weakFragment.get()?.takeIf { it.isAdded } ?: return
            // An empty reply from a successful upload also shows the no-internet toast.
            if ( result == ""){
                val toast = Toast.makeText(fragment.activity!!, R.string.result_alert_nointernet, Toast.LENGTH_SHORT)
                toast.show()
            }

        }
    }

    /**
     * Sends the exam score as a GET query, where params[0] is the full URL, and reads back the
     * ranking list as JSON text.
     */
    class WriteDataTask (fragment: ResultFragment): AsyncTask<String, String, String>() {
        private val weakFragment: WeakReference<ResultFragment> = WeakReference(fragment)


        override fun doInBackground(vararg params: String?): String? {
            var connection: HttpURLConnection? = null
            var reader: BufferedReader? = null

            try {
                val url = URL(params[0])
                connection = url.openConnection() as HttpURLConnection
                // Uses the default GET method; an HTTP error status makes inputStream throw an
                // IOException, which ends in the empty-string return.
                connection.connect()

                val stream = connection.inputStream
                reader = BufferedReader(InputStreamReader(stream))

                val buffer = StringBuffer()
                while (true) {
                    val line = reader.readLine() ?: break
                    buffer.append(line)
                }
                return buffer.toString()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Runs after the return above as well, so the connection and the reader are
                // released on success too.
                if (connection != null) {
                    connection.disconnect()
                }
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            // Reached only when an exception was caught.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val fragment = weakFragment.get()?.takeIf { it.isAdded } ?: return

            if ( result != ""){
                try {
                    // A JSON shape that doesn't match RankingDataList makes fromJson throw, which
                    // lands in the catch blocks below.
                    val adapter = Moshi.Builder().build().adapter(RankingDataList::class.java)
                    val mylist = adapter.fromJson(result!!)
                    // fromJson returns null for a JSON null body; the !! then throws a
                    // NullPointerException, which is handled below by a dialog that closes the
                    // activity.
                    if (mylist!!.rankingdata != emptyList<RankingData>()){

                        // Rank is the 1-based list position, so the server's order decides it; for
                        // example, the user's row at index 4 gives rank 5 out of rankingdata.size
                        // participants.
                        mylist.rankingdata.forEachIndexed { index, it ->
                            val rk = index + 1
                            if (it.id == fragment.userId) {
                                fragment.monthlypoint = it.score
                                fragment.monthlyrank = rk
                                fragment.monthlypaticipant = mylist.rankingdata.lastIndex + 1
                                fragment.pview.valueText7.text = fragment.monthlypoint.toString()
                                fragment.pview.valueText8.text = fragment.monthlyrank.toString()
                                fragment.pview.unitText8B.text = fragment.monthlypaticipant.toString()
                                // Stops at the first row with the user's id; if none matches, the
                                // three labels keep their not-available text.
                                return
                            }

                        }
                    }


                } catch (e: NullPointerException) {
                    e.printStackTrace()
                    // The dialog's only button finishes the host activity.
                    AlertDialog.Builder(fragment.context).setTitle(fragment.context!!.getString(R.string.result_alert_nointernet))
                            .setPositiveButton(fragment.context!!.getString(R.string.result_alert_noted), DialogInterface.OnClickListener { dialog, which ->
                                fragment.activity!!.finish()
                            }).show()
                } catch (e: IllegalArgumentException) {
                    // Logged only; the result screen stays as it is.
                    e.printStackTrace()

                } catch (e: Exception){
                    e.printStackTrace()
                    // Any other failure shows the raw response text as the dialog title.
                    AlertDialog.Builder(fragment.context).setTitle(result).setPositiveButton(fragment.context!!.getString(R.string.result_alert_noted), DialogInterface.OnClickListener { dialog, which ->
                        fragment.activity!!.finish()
                    }).show()

                }


            }
            else{
                // An empty string means the request failed in doInBackground.
                val toast = Toast.makeText(fragment.activity!!, R.string.result_alert_nointernet, Toast.LENGTH_SHORT)
                toast.show()
            }

        }
    }

    /**
     * Scores tasklist in a single pass. Only the first training record of each task counts: its
     * correct flag and lefttime decide every bonus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var incorrectCount = 0
        val levelCount = Array(5){0}
        var correctCount = 0
        var combo = 0
        var listindex = 0
        // Holds recorded run values, newest first; it starts with 0 so max() below always has an
        // element.
        var consectiveList = arrayListOf(0)

        vocablist = ArrayList()


        // When arguments is null nothing is counted, so the screen shows zero counts, a 9000 life
        // bonus and the beginner level.
        if ( arguments != null) {

            for ( j in tasklist.indices) {
                // A correct answer adds 100, 70, 50 or 20 difficulty points for N1 to N4, with
                // none for N5, plus a speed bonus from lefttime: above 70 gives 100, 31 to 70
                // gives 30, and 30 or less gives 0. A level string outside N1 to N5 raises no
                // level counter.
                if (tasklist[j].training[0].correct) {
                    //Correct +1
                    correctCount += 1
                    //counter for each level of correct answer
                    when (tasklist[j].level) {
                        "N1" -> { difficultyBonus += 100
                            levelCount[0] += 1
                        }
                        "N2" -> { difficultyBonus += 70
                            levelCount[1] += 1}
                        "N3" -> { difficultyBonus += 50
                            levelCount[2] += 1}
                        "N4" -> { difficultyBonus += 20
                            levelCount[3] += 1}
                        "N5" -> {
                            levelCount[4] += 1}

                    }
                    // calculate speeeedbonus
                    speedBonus += when (tasklist[j].training[0].lefttime) {
                        in 71..Int.MAX_VALUE -> 100
                        in 31..70 -> 30
                        else      -> 0
                    }

                }
                else
                    //incorrectCount +1
                    incorrectCount += 1


                // calculate consectiverBonus
                if ( j > 0) {
                    // combo counts correct answers that directly follow a correct one, so a run of
                    // n correct leaves combo at n-1. For example, the sequence C C C W C C records
                    // 2 at the wrong answer, then 1 at the end, so the largest value is 2.
                    // Reaching 49 also records the value at that point.
                    if (tasklist[j - 1].training[0].correct) {
                        if (tasklist[j].training[0].correct) {
                            combo = combo.inc()
                            if ( combo == 49) {
                                consectiveList.add(0, combo)
                            }
                        }
                        else {
                            // Recorded before the reset so the finished run's value is kept.
                            consectiveList.add(0, combo)
                            combo = 0
                        }
                    }

                }

                // Merges repeated questions on the same word id into one Vocabulary entry.
                var sameword = false

                if(!vocablist.isEmpty()) {
                    for (k in vocablist.indices) {
                        if (tasklist[j].id == vocablist[k].id) {
                            sameword = true
                            // nigate can only be raised to true here; a later task never clears
                            // it.
                            if (tasklist[j].nigate) {
                                vocablist[k].nigate = tasklist[j].nigate
                            }
                            // A later task's record goes in at index 0, ahead of the records
                            // already stored.
                            vocablist[k].training.add(0, tasklist[j].training[0])
                            break
                        }
                    }
                }

                if ( !sameword) {
                    // listindex always equals vocablist.size here, so new words are appended in
                    // first-seen order.
                    vocablist.add(listindex, Vocabulary(tasklist[j].id, tasklist[j].word, tasklist[j].hiragana,
                            tasklist[j].meaning, tasklist[j].nigate, tasklist[j].training))
                    listindex += 1
                }


            }
            // the run still going at the end counts too
            consectiveList.add(0, combo)
        }


        // Picks the hardest level with at least 8 correct answers; for example, 5 correct at N1
        // and 9 at N3 gives JLPT N3.
        if (levelCount[0] >= 8) {estimatedLevel = "JLPT N1"}
        else if (levelCount[1] >= 8) {estimatedLevel = "JLPT N2"}
        else if (levelCount[2] >= 8) {estimatedLevel = "JLPT N3"}
        else if (levelCount[3] >= 8) {estimatedLevel = "JLPT N4"}
        else if (levelCount[4] >= 8) {estimatedLevel = "JLPT N5"}
        else {estimatedLevel = getString(R.string.result_text_beginnerlevel)}


        correctPoint = correctCount * 300
        // Three lives are worth 3000 points each if left; one wrong answer gives 6000.
        lifeBonus = (3 -incorrectCount) * 3000
        val maxConsectiveNum = consectiveList.max()!!
        // A bonus needs at least two correct answers in a row. The +1 turns the stored value back
        // into the run length, so a run of 3, stored as 2, gives 300.
        if ( maxConsectiveNum > 0) {
            consectiveBonus = (maxConsectiveNum + 1) * 100
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val prefs = PreferenceManager.getDefaultSharedPreferences(this.activity!!)
        // Read before the tasks start because both the upload URL and the ranking lookup use it.
        userId = prefs.getString("USER_ID", "")!!

        // upload the user picture if one is set
        val userPicPath = prefs.getString("USERPIC_URI", "")
        // A stored path whose file no longer exists skips the upload without notice.
        if (userPicPath != "" && File(userPicPath).exists()) {
            val jpeg = ByteArrayOutputStream()
            val writeuserpic = ResultFragment.WriteImageTask(this, Glide.with(this.activity!!), jpeg)
            // The id is appended without URL encoding.
            writeuserpic.execute(userPicPath, "https://www.vocab-server.example/app/vocabulary/php/ImageUploadApi.php" +"?id=" + userId)
        }


        // decide exam fragment or jlpt fragment
        val trainingMode = this.activity!!.intent.getStringExtra("TRAINING_MODE")
        // Any other mode value, including a missing extra, uses the practice layout.
        if ( trainingMode == "exam") {
            // For example, 10 correct (3000), 800 speed, 500 combo, 400 difficulty and 6000 life
            // add up to 10700.
            val totalScore = correctPoint + speedBonus + consectiveBonus + difficultyBonus + lifeBonus

            val pview_exam = inflater.inflate(R.layout.fragment_exam_result, container, false)
            // Dividing by the per-item points turns the stored points back into counts for the
            // labels.
            pview_exam.itemText1.text = getString(R.string.result_text_correctnum, correctPoint.div(300))
            pview_exam.valueText1.text = correctPoint.toString()
            pview_exam.valueText2.text = speedBonus.toString()
            pview_exam.itemText3.text = getString(R.string.result_text_consectivenum, consectiveBonus.div(100))
            pview_exam.valueText3.text = consectiveBonus.toString()
            pview_exam.valueText4.text = difficultyBonus.toString()
            pview_exam.valueText5.text = lifeBonus.toString()
            pview_exam.valueText6.text = totalScore.toString()
            // These stay as placeholders until WriteDataTask finds the user's ranking row.
            pview_exam.valueText7.text = getString(R.string.result_text_notavailable)
            pview_exam.valueText8.text= getString(R.string.result_text_notavailable)
            pview_exam.unitText8B.text = getString(R.string.result_text_notavailable)
            pview_exam.valueText9.text= estimatedLevel
            pview_exam.resultRecyclerView2.layoutManager = LinearLayoutManager(pview_exam.context)
            // Must be assigned before WriteDataTask starts, since its callback writes into pview.
            pview = pview_exam //to get it easy to inherit other results

            val adapter = ResultRecyclerViewAdapter(vocablist, pview.context, "exam")
            pview.resultRecyclerView2.adapter = adapter


            val userName = prefs.getString("USER_NAME", "")
            val userSchool = prefs.getString("SCHOOL_NAME", "")
            val userLocation = prefs.getString("COUNTRY_NAME", "")!! + " " + prefs.getString("CITY_NAME", "")
            // Text fields are UTF-8 URL-encoded; the id and the score are appended as they are.
            val jipExamParam = "?id=" + userId + "&name=" + URLEncoder.encode(userName.toString(), "UTF-8") +
                    "&school=" + URLEncoder.encode(userSchool.toString(), "UTF-8") +
                    "&hometown=" + URLEncoder.encode(userLocation, "UTF-8") + "&score=" + totalScore
            val jipExamAPI_Q = "https://www.vocab-server.example/app/vocabulary/php/ExamDataApi.php" + jipExamParam

            val writeExamData = ResultFragment.WriteDataTask(this)
            // The same request carries the score and returns the ranking list that fills the rank
            // labels.
            writeExamData.execute(jipExamAPI_Q)

            // set share button on click method
            pview.shareButton2.setOnClickListener{
                //code behaviour on click
                val shareIntent = Intent(pview.context, ShareActivity::class.java)
                shareIntent.putExtra("TRAINING_MODE", trainingMode)
                shareIntent.putExtra("USER_ID", prefs.getString("USER_ID", "") )
                shareIntent.putExtra("USER_NAME", prefs.getString("USER_NAME", ""))

                // Passes whatever the labels show at click time, which is the not-available text
                // if the ranking reply hasn't arrived yet.
                shareIntent.putExtra("RANK_POINT", pview.valueText7.text)
                shareIntent.putExtra("RANK_SELF", pview.valueText8.text)
                shareIntent.putExtra("RANK_ALL", pview.unitText8B.text)
                startActivity(shareIntent)
                // The host activity is closed right after ShareActivity is started.
                activity!!.finish()

            }


            // set up listener for response of checkbox changes
            adapter.setOnCheckedChangeListener(object: ResultRecyclerViewAdapter.CheckboxChangeListener {
                override fun onChange(view: View, data: Vocabulary, position: Int) {
                    // Copies the checkbox state back by adapter position, so positions must line
                    // up with vocablist order.
                    vocablist[position].nigate = data.nigate}
            })


        } else {

            // Inflate the layout for this fragment

            pview = inflater.inflate(R.layout.fragment_result, container, false)

            pview.resultRecyclerView.layoutManager = LinearLayoutManager(pview.context)


            val adapter = ResultRecyclerViewAdapter(vocablist, pview.context, "else")
            pview.resultRecyclerView.adapter = adapter

            pview.shareButton.setOnClickListener {

                // The host must be a TrainingActivity; the vocabulary file is written before it is
                // read back below.
                val vocabularyFileName = (this.activity as TrainingActivity).getVocabularyFilename()
                (this.activity as TrainingActivity).writeVocabularyFile(vocabularyFileName)

                //JiP dates shared information
                var studydates = prefs.getString("STUDY_DATES", "")
                val studydays = if (studydates != "") {
                                    // Dates are stored joined by <>, so three stored dates give 3
                                    // study days.
                                    studydates!!.split("<>").size
                                } else {
                                    0
                                    }

                val studylevel = prefs.getString("PURPOSE_LEVEL", "")

                //Vocabulary Practice shared information
                val studynumber = try {
                                    // Counts words with at least one training record; any failure
                                    // reading or parsing the file reports 0.
                                    val vocabularyList = (this.activity as TrainingActivity).readVocabularyFile(vocabularyFileName)
                                    var practicedWord = 0
                                    vocabularyList!!.vocabulary.forEach {
                                                                            if (it.training.size > 0) {
                                                                                practicedWord += 1
                                                                            }
                                                                            }
                                    practicedWord
                                    }
                                    catch (e: Exception) {
                                    0
                                    }

                //code behaviour on click
                val shareIntent = Intent(pview.context, ShareActivity::class.java)
                shareIntent.putExtra("TRAINING_MODE", trainingMode)
                shareIntent.putExtra("USER_ID", prefs.getString("USER_ID", "") )
                shareIntent.putExtra("USER_NAME", prefs.getString("USER_NAME", ""))
                shareIntent.putExtra("STUDY_DAYS", studydays.toString())
                shareIntent.putExtra("STUDY_LEVEL", studylevel)
                shareIntent.putExtra("STUDY_NUMBER", studynumber.toString())
                startActivity(shareIntent)
                activity!!.finish()
            }


            // set up listener for response of checkbox changes
            adapter.setOnCheckedChangeListener(object: ResultRecyclerViewAdapter.CheckboxChangeListener {
                override fun onChange(view: View, data: Vocabulary, position: Int) {
                    // Same write-back by position as in the exam branch.
                    vocablist[position].nigate = data.nigate}
            })


        }
        // Returns whichever layout was inflated above.
        return pview
    }


}
