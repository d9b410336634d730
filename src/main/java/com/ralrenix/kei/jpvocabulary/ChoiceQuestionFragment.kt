/*
 * Shows one four-choice vocabulary question with a countdown bar, records the answer into the
 * shared word list, and then moves on to the next question or to the result screen. onCreate
 * builds qaChoice, which holds the correct slot and the four word indices. onCreateView fills the
 * buttons from it and starts QuestionTimer. Each button listener, and the timer's onFinish, writes
 * a TrainingHistory entry and calls moveNextFragment. stopTimer saves the remaining time in
 * left_mills, and resumeTimer uses it to rebuild the timer after onStop and onResume. The same
 * Trainingdata objects pass from fragment to fragment, so changes to nigate and training are seen
 * by later questions and by the result screen.
 */
package com.ralrenix.kei.jpvocabulary

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import kotlinx.android.synthetic.main.fragment_question_choice.view.*
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/**
 * Inputs come in through fields that newInstance sets directly, not through Bundle entries, so a
 * fragment is only ready to use when it is built with newInstance.
 */
class ChoiceQuestionFragment : Fragment() {

    /**
     * The three arg fields are set by newInstance before the fragment is attached, and onCreate
     * copies them into the working fields.
     */
    private var argTaskNo: Int = 0
    private lateinit var argTaskList: List<Trainingdata>
    private lateinit var argDummyList: List<String>
    /**
     * Index of the current question in tasklist; it is also one of the four choice indices.
     */
    private var taskno: Int = 0
    /**
     * Button number from 1 to 4 that holds the correct meaning, taken from qaChoice[0] in
     * onCreateView.
     */
    private var answer: Int = 0
    /**
     * Remaining time in milliseconds, saved by stopTimer and read by resumeTimer; 0 means there is
     * nothing to resume.
     */
    private var left_mills: Long = 0L
    /**
     * Misses counted in exam mode only. onCreateView adds the misses of earlier questions,
     * responseForAnswer adds this one, and a value of 3 sends moveNextFragment to the result
     * screen.
     */
    private var totalIncorrect = 0

    private lateinit var tasklist: List<Trainingdata>
    private lateinit var dummylist: List<String>

    /**
     * 10000 ms with 100 ms ticks gives a starting pbValue of 100, which matches the progress bar
     * max set in onCreateView.
     */
    private val init_mills = 10000L
    private val interval = 100L
    /**
     * Created when the fragment is constructed but only started in onCreateView; resumeTimer
     * replaces it with a new instance.
     */
    private var timer = QuestionTimer(init_mills, interval)
    /**
     * Every history entry stores the date as yyyyMMdd. date is captured once, when the fragment is
     * constructed, so all entries written by this fragment carry that same day.
     */
    private val df = SimpleDateFormat("yyyyMMdd")
    private val date = Date()
    /**
     * Element 0 is the correct slot (1 to 4), and elements 1 to 4 are the indices shown on buttons
     * 1 to 4.
     */
    private var qaChoice: List<Int> = emptyList()

    /* lifecycle function --- start ---*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is non-null only when newInstance assigned its empty Bundle; the Bundle
        // carries no data and only gates this copy.
        arguments?.let {
            taskno = argTaskNo
            tasklist = argTaskList
            dummylist = argDummyList
        }

        /*create choice data as per rule
        1...position of the correct answer
        2...choice1
        3...choice2
        4...choice3
        5...choice4
        if fewer than three other words are available, indices 4 to 9 are added as fallback choices*/
        val duplicatedIndexList = arrayListOf<Int>()
        // Counts the kept candidates. It always equals the list size, so add(dupIndex_i, i) simply
        // appends.
        var dupIndex_i = 0
        for (i in 0..tasklist.lastIndex) {
            // Skips any word with the same id as the question word or as a candidate already kept,
            // so each candidate id is unique and differs from the answer. For example, ids [5, 7,
            // 5, 9] with taskno 0 keep indices 1 and 3.
            if (tasklist[i].id == tasklist[taskno].id ||
                //remove same data
                    (duplicatedIndexList.lastIndex >= 0 && (0..duplicatedIndexList.lastIndex).any {
                        tasklist[i].id == tasklist[duplicatedIndexList[it]].id })
            //remove duplicated data
            )
                continue
            duplicatedIndexList.add(dupIndex_i, i)
            dupIndex_i++
        }
        // In the example above, dupIndex_i is 2, so the list becomes [1, 3, 4, 5, 6, 7, 8, 9]. Any
        // of these indices at or past the end of tasklist is read from dummylist in onCreateView
        // instead.
        if (dupIndex_i < 3) {
            //index list is padded with indices 4 to 9
            for (i in 4..9) {
                duplicatedIndexList.add(i)
            }
        }
        //list used for choices will be shuffled randomly
        val shuffledList = duplicatedIndexList.shuffled()

        //position of the correct answer is chosen randomly
        when (this.random(1..4)) {
            // Only the first three shuffled candidates are used, and taskno fills the chosen slot.
            // For example, a draw of 3 gives [3, s0, s1, taskno, s2], so button 3 shows the
            // correct meaning.
            1 -> qaChoice = listOf(1, taskno, shuffledList[0], shuffledList[1], shuffledList[2])
            2 -> qaChoice = listOf(2, shuffledList[0], taskno, shuffledList[1], shuffledList[2])
            3 -> qaChoice = listOf(3, shuffledList[0], shuffledList[1], taskno, shuffledList[2])
            4 -> qaChoice = listOf(4, shuffledList[0], shuffledList[1], shuffledList[2], taskno)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_question_choice, container, false)

        //setting data to fragment
        view.questionProgressBarC.max = 100
        // Shows a 1-based question number next to the total count. For example, taskno 2 in a list
        // of 10 gives 3 and 10.
        view.numberTextC.text = getString(R.string.training_text_questionno, taskno + 1, tasklist.lastIndex + 1)
        view.questionTextC.text = tasklist[taskno].word

        //setting data to choices
        try {
            // Only the first comma-separated meaning is shown, so "cat, kitty" shows "cat". An
            // index past the end of tasklist throws IndexOutOfBoundsException, and the same index
            // is then read from dummylist.
            view.answerButton1.text = tasklist[qaChoice[1]].meaning.split(", ")[0]
        } catch (e: IndexOutOfBoundsException) {
            view.answerButton1.text = dummylist[qaChoice[1]]
        }
        try {
            view.answerButton2.text = tasklist[qaChoice[2]].meaning.split(", ")[0]
        } catch (e: IndexOutOfBoundsException) {
            view.answerButton2.text = dummylist[qaChoice[2]]
        }
        try {
            view.answerButton3.text = tasklist[qaChoice[3]].meaning.split(", ")[0]
        } catch (e: IndexOutOfBoundsException) {
            view.answerButton3.text = dummylist[qaChoice[3]]
        }
        try {
            view.answerButton4.text = tasklist[qaChoice[4]].meaning.split(", ")[0]
        } catch (e: IndexOutOfBoundsException) {
            view.answerButton4.text = dummylist[qaChoice[4]]
        }

        //get answer
        answer = qaChoice[0]

        //show consecutive correct answer
        if (taskno > 1) {
            // Counts backwards from the previous question while each one's newest history entry
            // (training[0]) is correct. For example, with taskno 4, if questions 3 and 2 were
            // correct and question 1 was wrong, the count is 2 and the streak is shown.
            var correctCnt = 0
            for (i in taskno - 1 downTo 0) {
                if (tasklist[i].training[0].correct)
                    correctCnt++
                else
                    break
            }
            // A streak is shown only when it is 2 or more, and only from the third question on,
            // because of the taskno > 1 guard.
            if (correctCnt > 1) {
                view.consecutiveTextC.visibility = View.VISIBLE
                view.consecutiveTextC.text = getString(R.string.training_text_consecutiveno, correctCnt)
            }
        }

        //setting view for exam
        if (activity!!.intent.getStringExtra("TRAINING_MODE") == "exam") {
            view.heartLinearLayoutC.visibility = View.VISIBLE
            if (taskno > 0) {
                // totalIncorrect starts at 0 in every new fragment, so the misses of earlier
                // questions are counted again from their newest history entries.
                for (i in 0 until taskno)
                    if (!tasklist[i].training[0].correct)
                        totalIncorrect++
                when (totalIncorrect) {
                    1 -> view.heartImage3C.visibility = View.INVISIBLE
                    2 -> {
                        view.heartImage3C.visibility = View.INVISIBLE
                        view.heartImage2C.visibility = View.INVISIBLE
                    }
                }
            }
        }

        //timer start
        timer.isRunning = true
        // isRunning is set before start because the click listeners check it to decide whether an
        // answer is still accepted.
        timer.start()

        //button setting
        view.answerButton1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // stopTimer and onFinish clear isRunning, so clicks after an answer or a timeout
                // are ignored and nothing is recorded twice.
                if (timer.isRunning) {
                    if (answer == 1) {
                        // The pbValue at the moment of the click (100 down to 0) chooses the
                        // praise text and is also stored in the history entry.
                        responseForAnswer(true, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton1)
                        tasklist[taskno].nigate = false
                        // The newest entry goes to index 0. Removing index 10, the 11th and oldest
                        // entry, keeps at most 10 records.
                        tasklist[taskno].training.add(0, TrainingHistory("choice", true, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)//save latest 10 records
                            tasklist[taskno].training.removeAt(10)
                    } else {
                        responseForAnswer(false, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton1)
                        tasklist[taskno].nigate = true
                        tasklist[taskno].training.add(0, TrainingHistory("choice", false, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                        // On a wrong choice the correct button is also highlighted in green; the
                        // branch for this button's own number never runs here, so it has no case.
                        when (answer) {
                            2 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton2.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton2.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            3 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton3.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton3.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            4 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton4.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton4.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                        }
                    }
                    // stopTimer must run before moveNextFragment, which then resets left_mills to
                    // 0. In the other order the saved time would survive, and a resume during the
                    // 2 s delay would restart the timer.
                    stopTimer()
                    moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
                }
            }
        })
        // Same flow as button 1, with 2 as this button's slot number.
        view.answerButton2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (timer.isRunning) {
                    // A correct answer clears nigate, and a wrong one sets it.
                    if (answer == 2) {
                        responseForAnswer(true, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton2)
                        tasklist[taskno].nigate = false
                        tasklist[taskno].training.add(0, TrainingHistory("choice", true, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                    } else {
                        responseForAnswer(false, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton2)
                        tasklist[taskno].nigate = true
                        tasklist[taskno].training.add(0, TrainingHistory("choice", false, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                        when (answer) {
                            1 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton1.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton1.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            3 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton3.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton3.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            4 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton4.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton4.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                        }
                    }
                    stopTimer()
                    moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
                }
            }
        })
        // Same flow as button 1, with 3 as this button's slot number.
        view.answerButton3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (timer.isRunning) {
                    if (answer == 3) {
                        responseForAnswer(true, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton3)
                        tasklist[taskno].nigate = false
                        tasklist[taskno].training.add(0, TrainingHistory("choice", true, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                    } else {
                        responseForAnswer(false, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton3)
                        tasklist[taskno].nigate = true
                        tasklist[taskno].training.add(0, TrainingHistory("choice", false, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                        when (answer) {
                            1 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton1.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton1.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            2 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton2.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton2.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            4 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton4.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton4.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                        }
                    }
                    stopTimer()
                    moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
                }
            }
        })
        // Same flow as button 1, with 4 as this button's slot number.
        view.answerButton4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (timer.isRunning) {
                    if (answer == 4) {
                        responseForAnswer(true, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton4)
                        tasklist[taskno].nigate = false
                        tasklist[taskno].training.add(0, TrainingHistory("choice", true, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                    } else {
                        responseForAnswer(false, timer.pbValue, this@ChoiceQuestionFragment.view!!.answerButton4)
                        tasklist[taskno].nigate = true
                        tasklist[taskno].training.add(0, TrainingHistory("choice", false, df.format(date), timer.pbValue))
                        if (tasklist[taskno].training.size > 10)
                            tasklist[taskno].training.removeAt(10)
                        when (answer) {
                            1 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton1.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton1.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            2 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton2.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton2.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                            3 -> {
                                this@ChoiceQuestionFragment.view!!.answerButton3.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                                this@ChoiceQuestionFragment.view!!.answerButton3.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                            }
                        }
                    }
                    stopTimer()
                    moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
                }
            }
        })

        //take focus on the fragment view
        view.isFocusableInTouchMode = true
        view.requestFocus()

        return view
    }

    /**
     * Pairs with onStop, which saves the remaining time that resumeTimer then uses.
     */
    override fun onResume() {
        super.onResume()
        // On the first resume left_mills is still 0, because it is only set in stopTimer, so the
        // timer started in onCreateView is not started twice. Once the question is answered or
        // timed out it is 0 again.
        resumeTimer()
    }

    override fun onStop() {
        super.onStop()
        // After an answer isRunning is already false, so this call stores nothing, and a later
        // resume stays idle.
        stopTimer()
    }
    /* lifecycle function --- end ---*/

    private fun random(range: IntRange) = Random().nextInt(range.last + 1 - range.first) + range.first

    /**
     * Converts ticks back to milliseconds, so pbValue 37 gives left_mills 3700. The isRunning
     * guard keeps a second call from overwriting the saved value, and pbValue 0 stores 0, so
     * nothing resumes.
     */
    fun stopTimer() {
        if (timer.isRunning) {
            timer.isRunning = false
            left_mills = timer.pbValue * interval
            timer.cancel()
        }
    }

    fun resumeTimer() {
        // Nothing restarts if no time was stored, either before the first stop, when the bar had
        // already reached 0, or once the question is over.
        if (left_mills > 0) {
            // A CountDownTimer cannot be resumed, so a new one is created with the remaining time.
            // Its pbValue starts at left_mills / interval, so the bar continues from where it
            // stopped.
            timer = QuestionTimer(left_mills, interval)
            timer.start()
            timer.isRunning = true
        }
    }

    /**
     * Inner class, so it can reach the fragment's view, interval, tasklist and answer.
     */
    inner class QuestionTimer(millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {
        var isRunning = false
        /**
         * Ticks left: 10000 / 100 = 100 for a new question, and 3700 / 100 = 37 after a resume,
         * which keeps the bar position.
         */
        var pbValue = (millisInFuture / interval).toInt()

        /**
         * Takes one step off the bar on every tick. Once pbValue is 0, the next tick calls
         * stopTimer, which cancels this timer and stores 0 in left_mills.
         */
        override fun onTick(millisUntilFinished: Long) {
            if (pbValue > 0) {
                pbValue -= 1
                view!!.questionProgressBarC.progress = pbValue
            } else {
                stopTimer()
                pbValue = 0
                view!!.questionProgressBarC.progress = pbValue
            }
        }

        /**
         * A timeout counts as a miss with pbValue 0. No button is marked red, and the correct one
         * is highlighted green.
         */
        override fun onFinish() {
            isRunning = false
            pbValue = 0
            view!!.questionProgressBarC.progress = pbValue
            // The button is null, so only the comment, the cross and, in exam mode, the heart loss
            // are applied.
            responseForAnswer(false, 0, null)
            tasklist[taskno].nigate = true
            tasklist[taskno].training.add(0, TrainingHistory("choice", false, df.format(date), pbValue))
            if (tasklist[taskno].training.size > 10)
                tasklist[taskno].training.removeAt(10)
            when (answer) {
                1 -> {
                    this@ChoiceQuestionFragment.view!!.answerButton1.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                    this@ChoiceQuestionFragment.view!!.answerButton1.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                }
                2 -> {
                    this@ChoiceQuestionFragment.view!!.answerButton2.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                    this@ChoiceQuestionFragment.view!!.answerButton2.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                }
                3 -> {
                    this@ChoiceQuestionFragment.view!!.answerButton3.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                    this@ChoiceQuestionFragment.view!!.answerButton3.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                }
                4 -> {
                    this@ChoiceQuestionFragment.view!!.answerButton4.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
                    this@ChoiceQuestionFragment.view!!.answerButton4.setTextColor(ContextCompat.getColor(context!!, R.color.green))
                }
            }
            moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
        }
    }

    /**
     * Zeroing left_mills ends this question's timing, so later lifecycle calls do not restart the
     * countdown.
     */
    private fun moveNextFragment(taskNo: Int, taskList: List<Trainingdata>, dummyList: List<String>, fragmentManager: FragmentManager?) {
        // The question is over, so a later resume doesn't start its timer again.
        left_mills = 0L
        // The feedback stays on screen for 2000 ms before the fragment is replaced.
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // Nothing follows once the screen has been left during the delay.
                if (!isAdded) return
                // In exam mode a third miss ends the session, and the result gets only the
                // questions up to this one. For example, taskno 4 passes the first 5 words.
                if (activity!!.intent.getStringExtra("TRAINING_MODE") == "exam" && totalIncorrect == 3) {
                    fragmentManager!!
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                            .replace(R.id.frameLayout, ResultFragment.newInstance(taskList.take(taskno + 1)), "RESULT_FRAGMENT_TAG")
                            .commitAllowingStateLoss()
                } else {
                    // The next word's type chooses the next fragment. Once taskNo passes the last
                    // index, the result screen gets the whole list.
                    if (taskNo < taskList.lastIndex + 1 && taskList[taskNo].type == "choice") {
                        fragmentManager!!
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                                .replace(R.id.frameLayout, ChoiceQuestionFragment.newInstance(taskNo, taskList, dummyList), "CHOICE_FRAGMENT_TAG")
                                .commitAllowingStateLoss()
                    } else if (taskNo < taskList.lastIndex + 1 && taskList[taskNo].type == "input") {
                        fragmentManager!!
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                                .replace(R.id.frameLayout, InputQuestionFragment.newInstance(taskNo, taskList, dummyList), "INPUT_FRAGMENT_TAG")
                                .commitAllowingStateLoss()
                    } else {
                        fragmentManager!!
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                                .replace(R.id.frameLayout, ResultFragment.newInstance(taskList), "RESULT_FRAGMENT_TAG")
                                .commitAllowingStateLoss()
                    }
                }
            }
        }, 2000L)
    }

    /**
     * Preparation is asynchronous and playback starts in onPrepared; an IOException from
     * setDataSource is only logged.
     */
    private fun playAudioFile(file: File) {
        val mediaPlayer = MediaPlayer()
        try {
            //play audio for local file
            mediaPlayer.setDataSource(Uri.fromFile(file).toString())
            mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    mediaPlayer.start()
                }
            })
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            Log.e("MediaPlayer Error", "The audio file doesn't exist or there is no internet connection.")
        }
    }

    /**
     * Shows the verdict text, mark and button colours. In exam mode a miss also hides a heart and
     * increments totalIncorrect.
     */
    private fun responseForAnswer(correct: Boolean, pbValue: Int, btn: Button?) {
        if (correct) {
            when {
                // pbValue above 70 counts as great, 31 to 70 as good, and 30 or less as ok. For
                // example, answering with 45 ticks left shows the good text.
                pbValue > 70 ->
                    this@ChoiceQuestionFragment.view!!.commentTextC.text = getString(R.string.training_text_correct_great)
                30 < pbValue && pbValue <= 70 ->
                    this@ChoiceQuestionFragment.view!!.commentTextC.text = getString(R.string.training_text_correct_good)
                else ->
                    this@ChoiceQuestionFragment.view!!.commentTextC.text = getString(R.string.training_text_correct_ok)
            }
            this@ChoiceQuestionFragment.view!!.circleImageC.visibility = View.VISIBLE
            this@ChoiceQuestionFragment.view!!.commentTextC.setTextColor(ContextCompat.getColor(context!!, R.color.green))
            btn?.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_correct)
            btn?.setTextColor(ContextCompat.getColor(context!!, R.color.green))
        } else {
            this@ChoiceQuestionFragment.view!!.commentTextC.text = getString(R.string.training_text_incorrect)
            this@ChoiceQuestionFragment.view!!.crossImageC.visibility = View.VISIBLE
            this@ChoiceQuestionFragment.view!!.commentTextC.setTextColor(ContextCompat.getColor(context!!, R.color.red))
            btn?.background = ContextCompat.getDrawable(context!!, R.drawable.choice_button_incorrect)
            if (activity!!.intent.getStringExtra("TRAINING_MODE") == "exam") {
                // The count before the increment picks the heart, so hearts go in the order 3, 2,
                // 1. For example, totalIncorrect 1 hides heart 2 and becomes 2.
                when (totalIncorrect) {
                    0 -> this@ChoiceQuestionFragment.view!!.heartImage3C.visibility = View.INVISIBLE
                    1 -> this@ChoiceQuestionFragment.view!!.heartImage2C.visibility = View.INVISIBLE
                    2 -> this@ChoiceQuestionFragment.view!!.heartImage1C.visibility = View.INVISIBLE
                }
                totalIncorrect++
            }

        }
    }

    companion object {

        /**
         * Assigns the fields directly and attaches an empty Bundle. Without that Bundle, onCreate
         * would skip copying the fields.
         */
        @JvmStatic
        fun newInstance(taskNo: Int, taskList: List<Trainingdata>, dummyList: List<String>) =
                ChoiceQuestionFragment().apply {
                    this.argTaskNo = taskNo
                    this.argTaskList = taskList
                    this.argDummyList = dummyList
                    arguments = Bundle()
                }
    }
}
