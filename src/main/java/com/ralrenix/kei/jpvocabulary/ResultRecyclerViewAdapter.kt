package com.ralrenix.kei.jpvocabulary

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

/**
 * Adapter for the result list; type "exam" hides the nigate checkbox and ignores its changes, any
 * other type lets the user toggle nigate.
 */
class ResultRecyclerViewAdapter(val list: List<Vocabulary>, val context: Context, val type: String): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface CheckboxChangeListener {
        fun onChange(view: View, data: Vocabulary, position: Int)
    }

    /**
     * Must be set through setOnCheckedChangeListener before the first bind, or onBindViewHolder
     * throws on the uninitialized lateinit.
     */
    lateinit var listener: CheckboxChangeListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.recyclerview_result, parent, false)
        if (type == "exam") { // nigate checkbox is invisible on quiz exam result window.
            val checkbox = view.findViewById<CheckBox>(R.id.nigateCheck)
            checkbox.visibility = View.INVISIBLE
        }
        return RecyclerViewHolder(view)
    }

    inner class RecyclerViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        fun bind(items: Vocabulary, position: Int, listener: CheckboxChangeListener) {

            // don't display both layouts of correct or incorrect at once.
            val correctImage = view.findViewById<ImageView>(R.id.circleImage)
            // Views are recycled, so both marks are reset first; otherwise a reused row could show
            // the mark left from a previous item.
            correctImage.visibility = View.INVISIBLE
            val incorrectImage = view.findViewById<ImageView>(R.id.crossImage)
            incorrectImage.visibility = View.INVISIBLE
            // The previous item's listener goes first, so the check below can't change that item.
            view.findViewById<CheckBox>(R.id.nigateCheck).setOnCheckedChangeListener(null)

            if(items.nigate) {
                // when it's in incorrect array, cross marked imege will be visible, and incorrect checkbox will be checked.
                val crossImage = view.findViewById<ImageView>(R.id.crossImage)
                crossImage.visibility = View.VISIBLE
                val checkbox = view.findViewById<CheckBox>(R.id.nigateCheck)
                checkbox.isChecked = true
                Log.e("ResultRecyclerView", "incorrect" + items.toString())
            } else{
                // when it's in correct array, circle marked image will be visible.
                val circleImage = view.findViewById<ImageView>(R.id.circleImage)
                circleImage.visibility = View.VISIBLE
                view.findViewById<CheckBox>(R.id.nigateCheck).isChecked = false
                Log.e("ResultRecyclerView", "correct" + items.toString())
            }

            val wordText = view.findViewById<TextView>(R.id.wordText)
            wordText.text = items.word
            val meaningText = view.findViewById<TextView>(R.id.meaningText)
            meaningText.text = items.meaning
            val hiraganaText = view.findViewById<TextView>(R.id.hiraganaText)
            // Only the first reading before "<>" is shown, e.g. "a<>b" displays "a".
            hiraganaText.text = items.hiragana.split("<>")[0]

            // define checkbox control
            val checkbox = view.findViewById<CheckBox>(R.id.nigateCheck)
            // The listener is set after isChecked, so the check done while binding doesn't fire
            // onChange for this item.
            checkbox.setOnCheckedChangeListener { compoundButton, isChecked ->
                if (type != "exam") {
                    // The item object in the list is changed in place, so later binds of this
                    // position show the new state.
                    items.nigate = isChecked
                    listener.onChange(view, items, position)
                }
            }

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as RecyclerViewHolder
        val items = list[position]
        holder.bind(items, position, listener)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnCheckedChangeListener(listener: CheckboxChangeListener) {
        this.listener = listener
    }
}
