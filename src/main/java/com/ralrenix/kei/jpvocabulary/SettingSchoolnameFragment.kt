/*
 * Shows a spinner of school names taken from the host SettingActivity, preselects the value stored
 * under SCHOOL_NAME in the default SharedPreferences, and writes the chosen item back when
 * saveData is called. onCreateView must run before saveData, because it assigns the lateinit pview
 * and pref that saveData reads. When the activity was started in "init" mode, the heading is
 * prefixed with step 2 of 5.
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

class SettingSchoolnameFragment : Fragment() {
    // Widgets
    private lateinit var pview: View

    // SharedPreference
    private lateinit var pref: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting_schoolname, container, false).also {
            pview = it

            // 初期設定時
            if (activity!!.intent.getStringExtra("SETTING_MODE") == "init") {
                // 番号を先頭に加える
                pview.findViewById<TextView>(R.id.schoolnameText)
                        .text = "[${getString(R.string.setting_text_initsetting)}2/5] " +
                        pview.findViewById<TextView>(R.id.schoolnameText).text
            }

            pref = PreferenceManager.getDefaultSharedPreferences(getActivity())

            // Set up SpinnerView
            val adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, (activity as SettingActivity).schoolnameItems)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            pview.findViewById<Spinner>(R.id.schoolnameSpinner).adapter = adapter

            // Spinnerの初期値設定
            setSelection(pview.findViewById(R.id.schoolnameSpinner), pref.getString("SCHOOL_NAME", "")!!)
        }
    }

    // Spinnerの初期値設定用関数（見つからなければ先頭を選択）
    private fun setSelection(spinner: Spinner, item: String) {
        val adapter = spinner.adapter
        val count = adapter.count
        var index = 0
        // Linear search comparing each adapter item to the stored string; with items ["", "A",
        // "B"] and stored "B" the index becomes 2, while an unmatched or empty stored value leaves
        // index 0.
        for (i in 0 until count) {
            if (adapter.getItem(i).equals(item)) {
                index = i
                break
            }
        }
        spinner.setSelection(index)
    }

    // 学校名を項目として登録する
    fun saveData(): Boolean {

        // 選択されていなければ
        return if(pview.findViewById<Spinner>(R.id.schoolnameSpinner).selectedItem.toString() == "") {
            // An empty selected item is treated as no choice: the alert is shown, false is
            // returned and nothing is written.
            activity!!.alert(getString(R.string.setting_alert_nochoice)) {
                title = "ERROR"
                positiveButton("OK") {}
            }.show()
            false
            // 選択されていれば
        }else {

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            pref.edit().putString("SCHOOL_NAME", pview.findViewById<Spinner>(R.id.schoolnameSpinner).selectedItem.toString()).apply()

            true
        }
    }
}
