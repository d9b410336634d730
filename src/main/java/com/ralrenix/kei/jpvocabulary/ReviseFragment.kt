/*
 * Shows four buttons that each start TrainingActivity in revise mode, pairing a question type
 * (choice or input) with a range (nigate or studied). onCreateView inflates the layout, keeps its
 * root in pview and wires the buttons. onResume then reads the vocabulary set through MainActivity
 * and relabels each button with the number of words it would draw. It relies on pview, so
 * onCreateView must have run first, and the counts are rebuilt from the file on every resume.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

class ReviseFragment : Fragment() {

    lateinit var pview: View

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        pview = inflater.inflate(R.layout.fragment_revise, container, false)

        pview.findViewById<Button>(R.id.reviseButton1).setOnClickListener {
            val intent = Intent(context, TrainingActivity::class.java)
            intent.putExtra("TRAINING_MODE", "revise")
            intent.putExtra("QUESTION_TYPE", "choice")
            intent.putExtra("VOCAB_RANGE", "nigate") // vocab range
            startActivity(intent)
        }

        pview.findViewById<Button>(R.id.reviseButton2).setOnClickListener {
            val intent = Intent(context, TrainingActivity::class.java)
            intent.putExtra("TRAINING_MODE", "revise")
            intent.putExtra("QUESTION_TYPE", "choice")
            intent.putExtra("VOCAB_RANGE", "studied") // vocab range
            startActivity(intent)
        }

        pview.findViewById<Button>(R.id.reviseButton3).setOnClickListener {
            val intent = Intent(context, TrainingActivity::class.java)
            intent.putExtra("TRAINING_MODE", "revise")
            intent.putExtra("QUESTION_TYPE", "input")
            intent.putExtra("VOCAB_RANGE", "nigate") // vocab range
            startActivity(intent)
        }

        pview.findViewById<Button>(R.id.reviseButton4).setOnClickListener {
            val intent = Intent(context, TrainingActivity::class.java)
            intent.putExtra("TRAINING_MODE", "revise")
            intent.putExtra("QUESTION_TYPE", "input")
            intent.putExtra("VOCAB_RANGE", "studied") // vocab range
            startActivity(intent)
        }

        return pview
    }

    override fun onResume() {
        super.onResume()

        // fileMissing is cleared only after the whole loop finishes, so a null file leaves it true
        // with every count still zero.
        var fileMissing = true
        var nigateInputNum = 0
        var nigateChoiceNum = 0
        var vocabNum = 0

        try {
            val mainActivity = activity as MainActivity
            val vocabulary: VocabularySet
            // A null result from readVocabularyFile is turned into a NullPointerException so that
            // it lands in the catch below.
            vocabulary = mainActivity.readVocabularyFile() ?: throw NullPointerException()
            val list = vocabulary.vocabulary
            for (item in list) {
                // An item counts as studied when its training list is not empty; list equality
                // compares contents, not identity.
                if (item.training != listOf<Long>()) {
                    vocabNum++
                }
                if (item.nigate) {
                    // An input question needs a nigate word that differs from its reading, with
                    // the first reading (the text before "<>") at most 11 characters long.
                    if (item.word != item.hiragana &&
                        item.hiragana.split("<>")[0].length <= 11) {
                        nigateInputNum++
                        if (item.word != item.meaning.split(", ")[0]) {
                            nigateChoiceNum++
                        }
                    } else {
                        // Nigate items that fail the input test still count as choice questions.
                        nigateChoiceNum++
                    }
                }
            }
            fileMissing = false
        }
        catch (e: NullPointerException) {
            // fileMissing stays true, so the missing data file is reported below
        }

        if (fileMissing) {
            val toast: Toast = Toast.makeText(
                    activity ?: throw NullPointerException(),
                    "Vocabulary data file doesn't exist.",
                    Toast.LENGTH_SHORT)
            toast.show()
        }

        // Buttons 2 and 4 both show the studied total, which matches their shared "studied" range.
        pview.findViewById<Button>(R.id.reviseButton1).text = getString(R.string.revise_text_onlynigate, nigateChoiceNum)
        pview.findViewById<Button>(R.id.reviseButton2).text = getString(R.string.revise_text_allstudied, vocabNum)
        pview.findViewById<Button>(R.id.reviseButton3).text = getString(R.string.revise_text_onlynigate, nigateInputNum)
        pview.findViewById<Button>(R.id.reviseButton4).text = getString(R.string.revise_text_allstudied, vocabNum)
    }
}
