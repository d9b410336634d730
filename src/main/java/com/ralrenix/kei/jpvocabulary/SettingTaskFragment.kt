/*
 * Shows two spinners, fed from SettingActivity.newItems and reviseItems, and preselects the values
 * stored under NEW_NUMBER and REVISE_NUMBER in the default SharedPreferences. saveData writes both
 * selections back only when neither is empty. onCreateView must run first, since it assigns the
 * lateinit pview and pref that saveData uses. In "init" mode the heading is marked as step 5 of 5.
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

class SettingTaskFragment : Fragment() {
    // Widgets
    private lateinit var pview: View

    // SharedPreference
    private lateinit var pref: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting_task, container, false).also {
            pview = it

            // 初期設定時
            if (activity!!.intent.getStringExtra("SETTING_MODE") == "init") {
                // 番号を先頭に加える
                pview.findViewById<TextView>(R.id.taskText).text = "[${getString(R.string.setting_text_initsetting)}5/5] " +
                        pview.findViewById<TextView>(R.id.taskText).text
            }

            pref = PreferenceManager.getDefaultSharedPreferences(getActivity())

            // Set up SpinnerView
            val adapter1 = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, (activity as SettingActivity).newItems)
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            pview.findViewById<Spinner>(R.id.newSpinner).adapter = adapter1

            // Spinnerの初期値設定
            setSelection(pview.findViewById(R.id.newSpinner), pref.getString("NEW_NUMBER", "")!!)

            // The second spinner is built the same way, with its own adapter over the revise item
            // list.
            val adapter2 = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, (activity as SettingActivity).reviseItems)
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            pview.findViewById<Spinner>(R.id.reviseSpinner).adapter = adapter2

            // Spinnerの初期値設定
            setSelection(pview.findViewById(R.id.reviseSpinner), pref.getString("REVISE_NUMBER", "")!!)
        }
    }

    // Spinnerの初期値設定用関数（見つからなければ先頭を選択）
    private fun setSelection(spinner: Spinner, item: String) {
        val adapter = spinner.adapter
        val count = adapter.count
        var index = 0
        // Returns the first item equal to the stored string; for items ["", "10", "20"] and stored
        // "20" the index is 2, while a missing or unmatched value selects index 0.
        for (i in 0 until count) {
            if (adapter.getItem(i).equals(item)) {
                index = i
                break
            }
        }
        spinner.setSelection(index)
    }

    // 設定項目を登録する
    fun saveData(): Boolean {
        // 選択されていなければ
        return if(pview.findViewById<Spinner>(R.id.newSpinner).selectedItem.toString() == "" ||
                pview.findViewById<Spinner>(R.id.reviseSpinner).selectedItem.toString() == "") {
            // If either spinner shows an empty item, the alert is shown and false is returned, so
            // neither key is written.
            activity!!.alert(getString(R.string.setting_alert_nochoice)) {
                title = "ERROR"
                positiveButton("OK") {}
            }.show()
            false
            // 選択されていれば
        }else {
            // Both spinners are checked before any write, so the two keys are updated together;
            // each edit is applied on its own.
            pref.edit().putString("NEW_NUMBER", pview.findViewById<Spinner>(R.id.newSpinner).selectedItem.toString()).apply()
            pref.edit().putString("REVISE_NUMBER", pview.findViewById<Spinner>(R.id.reviseSpinner).selectedItem.toString()).apply()

            true
        }
    }
}
