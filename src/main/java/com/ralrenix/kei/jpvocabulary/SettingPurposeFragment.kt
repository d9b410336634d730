/*
 * Shows the purpose list from the host SettingActivity in one spinner, preselects the stored
 * PURPOSE_LEVEL preference, and saveData writes the chosen item back. onCreateView has to run
 * before saveData, because it sets the lateinit view and preference fields that saveData uses.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import org.jetbrains.anko.alert

class SettingPurposeFragment : Fragment() {

    private lateinit var pref : SharedPreferences
    private lateinit var pview : View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        pview = inflater.inflate(R.layout.fragment_setting_purpose, container, false)

        // タイトルの表示
        if(activity!!.intent.getStringExtra("SETTING_MODE") == "init"){
            pview.findViewById<TextView>(R.id.purposeText).text = StringBuilder().append("[").append(getString(R.string.setting_text_initsetting)).append("4/5] ").append(pview.findViewById<TextView>(R.id.purposeText).text).toString()
        }

        // pref
        pref = PreferenceManager.getDefaultSharedPreferences(activity)

        // 目的
        val adapter =  ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, (activity as SettingActivity).purposeItems)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pview.findViewById<Spinner>(R.id.purposeSpinner).adapter = adapter
        // A missing key gives "", and setSelection then falls back to index 0 unless some item
        // equals it.
        setSelection(pview.findViewById<Spinner>(R.id.purposeSpinner), pref.getString("PURPOSE_LEVEL", "")!!)

        return pview
    }

    // Spinnerの初期値をPref値に合わせる
    private fun setSelection(spinner : Spinner, item : String) {
        val adaptor = spinner.adapter
        var index = 0
        // The first item equal to the stored value wins, and with no match the index stays 0.
        for (i in 0 until adaptor.count) {
            if (adaptor.getItem(i) == item) {
                index = i
                break
            }
        }
        spinner.setSelection(index)
    }

    fun saveData(): Boolean {
        // It starts as true and is cleared only on the empty-selection branch.
        var result = true
        // An empty selection writes nothing and shows the no-choice alert instead.
        if (pview.findViewById<Spinner>(R.id.purposeSpinner).selectedItem.toString() != "") {
            pref.edit().putString("PURPOSE_LEVEL", pview.findViewById<Spinner>(R.id.purposeSpinner).selectedItem.toString()).apply()
        } else {
            activity!!.alert(getString(R.string.setting_alert_nochoice)) {
                title = "ERROR"
                positiveButton("OK") { }
            }.show()
            result = false
        }
        return result
    }
}
