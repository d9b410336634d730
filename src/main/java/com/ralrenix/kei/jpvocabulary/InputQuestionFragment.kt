/*
 * Runs one typed-answer question of a training or exam run, then hands over to the next question
 * or to the result. onCreateView fills the screen from the task list, counts earlier results for
 * the streak label and the exam hearts, and starts a QuestionTimer that drains a 0–100 progress
 * value. An answer or a timeout goes through responseForAnswer, which records the outcome and
 * shows feedback, and then through moveNextFragment, which replaces this fragment two seconds
 * later. stopTimer and resumeTimer share left_mills, so a stopped question resumes with the time
 * it had left. moveNextFragment clears left_mills, so a finished question never restarts.
 */
package com.ralrenix.kei.jpvocabulary

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_question_input.view.*
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The input question: shows the word and asks for its reading, with the same timer, feedback and
 * moves as ChoiceQuestionFragment.
 */
class InputQuestionFragment : Fragment() {

    /**
     * newInstance sets these before the fragment is attached, and onCreate copies them into the
     * working fields below.
     */
    private var argTaskNo: Int = 0
    private lateinit var argTaskList: List<Trainingdata>
    private lateinit var argDummyList: List<String>
    private var taskno: Int = 0
    private var left_mills: Long = 0L
    /**
     * Mistakes in this run: onCreateView counts them from earlier tasks, and each wrong exam
     * answer adds one. Reaching 3 ends the exam.
     */
    private var totalIncorrect = 0

    private lateinit var tasklist: List<Trainingdata>
    private lateinit var dummylist: List<String>

    /**
     * 10000 ms at 100 ms per tick gives a starting pbValue of 100, which is the progress bar's
     * max.
     */
    private val init_mills = 10000L
    private val interval = 100L
    private var timer = QuestionTimer(init_mills, interval)
    private val df = SimpleDateFormat("yyyyMMdd")
    /**
     * Taken once when the fragment is built, so every record this fragment writes carries that
     * day.
     */
    private val date = Date()

    /* lifecycle function --- start ---*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always sets an empty Bundle, so this block runs for fragments built there.
        arguments?.let {
            taskno = argTaskNo
            tasklist = argTaskList
            dummylist = argDummyList
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_question_input, container, false)

        //setting data to fragment
        view.questionProgressBarI.max = 100
        // Shown one-based: taskno 0 of a 10-item list reads as 1 of 10.
        view.numberTextI.text = getString(R.string.training_text_questionno, taskno + 1, tasklist.lastIndex + 1)
        view.questionTextI.text = tasklist[taskno].word

        //show consecutive correct answer
        if (taskno > 1) {
            // Walks back from the previous task and stops at the first one whose newest record is
            // wrong. At taskno 4, with tasks 3 and 2 right and task 1 wrong, it counts 2. The
            // label appears only for a run of at least two.
            var correctCnt = 0
            for (i in taskno - 1 downTo 0) {
                if (tasklist[i].training[0].correct)
                    correctCnt++
                else
                    break
            }
            if (correctCnt > 1) {
                view.consecutiveTextI.visibility = View.VISIBLE
                view.consecutiveTextI.text = getString(R.string.training_text_consecutiveno, correctCnt)
            }
        }

        //setting view for exam
        if (activity!!.intent.getStringExtra("TRAINING_MODE") == "exam") {
            view.heartLinearLayoutI.visibility = View.VISIBLE
            // Rebuilds the mistake count from the newest record of each earlier task, then hides
            // hearts from the right. One mistake hides the third heart; two hide the third and the
            // second.
            for (i in 0 until taskno)
                if (!tasklist[i].training[0].correct)
                    totalIncorrect++
            when (totalIncorrect) {
                1 -> view.heartImage3I.visibility = View.INVISIBLE
                2 -> {
                    view.heartImage3I.visibility = View.INVISIBLE
                    view.heartImage2I.visibility = View.INVISIBLE
                }
            }
        }

        //timer start
        timer.isRunning = true
        timer.start()

        //button setting
        view.answerButtonI.setOnClickListener {
            // Once the timer has stopped or finished, further taps do nothing, so a question is
            // answered only once.
            if (timer.isRunning) {
                // The typed answer is right when it equals one of the readings joined by "<>".
                val typed = this@InputQuestionFragment.view!!.answerEditI.text.toString()
                // The match is exact, so a reading typed with extra spaces counts as wrong.
                // Readings "a<>b" accept only "a" or "b".
                responseForAnswer(tasklist[taskno].hiragana.split("<>").contains(typed), timer.pbValue)
                // Runs after responseForAnswer, so the grade uses the time left at the tap. The
                // left_mills set here is cleared again by moveNextFragment.
                stopTimer()
                moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
            }
        }

        //take focus on the fragment view
        view.isFocusableInTouchMode = true
        // Focus stays on the fragment's root view rather than on a child view.
        view.requestFocus()

        return view
    }

    override fun onResume() {
        super.onResume()
        // On the first resume left_mills is still 0, so only a question stopped by onStop restarts
        // here.
        resumeTimer()
    }

    override fun onStop() {
        super.onStop()
        stopTimer()
    }
    /* lifecycle function --- end ---*/

    fun stopTimer() {
        // Saves the remaining time as ticks times interval. pbValue 42 becomes 4200 ms, which
        // resumeTimer turns back into a pbValue of 42.
        if (timer.isRunning) {
            timer.isRunning = false
            left_mills = timer.pbValue * interval
            timer.cancel()
        }
    }

    fun resumeTimer() {
        if (left_mills > 0) {
            // A cancelled CountDownTimer can't continue, so a new one is built for the remaining
            // time.
            timer = QuestionTimer(left_mills, interval)
            timer.start()
            timer.isRunning = true
        }
    }

    inner class QuestionTimer(millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {
        var isRunning = false
        /**
         * Ticks left, derived from the given duration, so a resumed timer starts at the bar
         * position where it stopped.
         */
        var pbValue = (millisInFuture / interval).toInt()

        override fun onTick(millisUntilFinished: Long) {
            // Each tick lowers the value by one. Once it is at 0, the timer is stopped and the bar
            // is held at 0.
            if (pbValue > 0) {
                pbValue -= 1
                view!!.questionProgressBarI.progress = pbValue
            } else {
                stopTimer()
                pbValue = 0
                view!!.questionProgressBarI.progress = pbValue
            }
        }

        override fun onFinish() {
            isRunning = false
            pbValue = 0
            view!!.questionProgressBarI.progress = pbValue
            // A timeout counts as a wrong answer.
            responseForAnswer(false, pbValue)
            moveNextFragment(taskno + 1, tasklist, dummylist, fragmentManager)
        }
    }

    private fun moveNextFragment(taskNo: Int, taskList: List<Trainingdata>, dummyList: List<String>, fragmentManager: FragmentManager?) {
        // The question is over, so a later resume doesn't start its timer again.
        left_mills = 0L
        // The two-second delay leaves the right or wrong feedback on screen before the swap.
        Handler().postDelayed(postDelayed@{
            // Nothing follows once the screen has been left during the delay.
            if (!isAdded) return@postDelayed
            // In exam mode the third mistake ends the run with the tasks answered so far.
            val next = when {
                activity!!.intent.getStringExtra("TRAINING_MODE") == "exam" && totalIncorrect == 3 ->
                    ResultFragment.newInstance(taskList.take(taskno + 1)) to "RESULT_FRAGMENT_TAG"
                // The next task's type picks the fragment. Past the last task, or for any other
                // type, the result is shown with the whole list.
                taskNo < taskList.lastIndex + 1 && taskList[taskNo].type == "choice" ->
                    ChoiceQuestionFragment.newInstance(taskNo, taskList, dummyList) to "CHOICE_FRAGMENT_TAG"
                taskNo < taskList.lastIndex + 1 && taskList[taskNo].type == "input" ->
                    InputQuestionFragment.newInstance(taskNo, taskList, dummyList) to "INPUT_FRAGMENT_TAG"
                else -> ResultFragment.newInstance(taskList) to "RESULT_FRAGMENT_TAG"
            }
            // commitAllowingStateLoss lets the swap go through even if state was saved during the
            // delay.
            fragmentManager!!
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.frameLayout, next.first, next.second)
                    .commitAllowingStateLoss()
        }, 2000L)
    }

    private fun responseForAnswer(correct: Boolean, pbValue: Int) {
        // The newest record goes to the front, and at most 10 records are kept.
        tasklist[taskno].nigate = !correct
        tasklist[taskno].training.add(0, TrainingHistory("input", correct, df.format(date), pbValue))
        if (tasklist[taskno].training.size > 10)
            // Removing the eleventh entry after each insert keeps the list at ten, provided it
            // held ten or fewer before.
            tasklist[taskno].training.removeAt(10)

        val view = this@InputQuestionFragment.view!!
        if (correct) {
            when {
                // Graded by ticks left: above 70 is great, 31 to 70 is good, 30 or less is ok. An
                // answer with 55 left reads as good.
                pbValue > 70 -> view.commentTextI.text = getString(R.string.training_text_correct_great)
                30 < pbValue && pbValue <= 70 -> view.commentTextI.text = getString(R.string.training_text_correct_good)
                else -> view.commentTextI.text = getString(R.string.training_text_correct_ok)
            }
            view.circleImageI.visibility = View.VISIBLE
            view.commentTextI.setTextColor(ContextCompat.getColor(context!!, R.color.green))
        } else {
            view.commentTextI.text = getString(R.string.training_text_incorrect)
            view.crossImageI.visibility = View.VISIBLE
            view.commentTextI.setTextColor(ContextCompat.getColor(context!!, R.color.red))
            // The right reading is shown after a wrong answer or a timeout.
            view.answerTextI.text = tasklist[taskno].hiragana.replace("<>", " / ")
            if (activity!!.intent.getStringExtra("TRAINING_MODE") == "exam") {
                // Hides the heart that matches the mistake count before the count is raised. The
                // first mistake takes the third heart; the third mistake takes the first.
                when (totalIncorrect) {
                    0 -> view.heartImage3I.visibility = View.INVISIBLE
                    1 -> view.heartImage2I.visibility = View.INVISIBLE
                    2 -> view.heartImage1I.visibility = View.INVISIBLE
                }
                totalIncorrect++
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(taskNo: Int, taskList: List<Trainingdata>, dummyList: List<String>) =
                InputQuestionFragment().apply {
                    // These are plain fields, not Bundle entries; the empty Bundle only makes
                    // onCreate copy them.
                    this.argTaskNo = taskNo
                    this.argTaskList = taskList
                    this.argDummyList = dummyList
                    arguments = Bundle()
                }
    }
}
