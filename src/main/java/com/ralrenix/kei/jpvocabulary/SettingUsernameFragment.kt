/*
 * Shows the user-name setting screen: the edit box is pre-filled from the default
 * SharedPreferences key USER_NAME, and when the host activity's intent has SETTING_MODE "init" the
 * heading gets an initial-setting step prefix. The host later calls saveData to commit the input.
 * onCreateView must run first, because it assigns both lateinit fields that saveData reads.
 */
package com.ralrenix.kei.jpvocabulary

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.jetbrains.anko.alert

class SettingUsernameFragment : Fragment() {

    private lateinit var pref: SharedPreferences
    private lateinit var pview: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        pview = inflater.inflate(R.layout.fragment_setting_username, container, false)

        // 初期設定モードの場合
        if (activity!!.intent.getStringExtra("SETTING_MODE") == "init") {
            // The prefix is put in front of the heading text already set by the layout, so the
            // original wording is kept after the "[...1/5] " label.
            pview.findViewById<TextView>(R.id.usernameText).text =
                "[" + getString(R.string.setting_text_initsetting) + "1/5] " + pview.findViewById<TextView>(R.id.usernameText).text
        }

        // ユーザー名の表示
        pref = PreferenceManager.getDefaultSharedPreferences(activity)
        pview.findViewById<EditText>(R.id.usernameEdit).setText(pref.getString("USER_NAME", ""))
        return pview
    }

    fun saveData(): Boolean {
        // Only an exactly empty string is rejected; a name of spaces passes and is stored as
        // typed.
        return if (pview.findViewById<EditText>(R.id.usernameEdit).text.toString() != "") {
            // ユーザーネームを保存する
            pref.edit().putString("USER_NAME", pview.findViewById<EditText>(R.id.usernameEdit).text.toString()).apply()
            true
        } else {
            // The alert only informs the user; the false return is what tells the caller not to
            // move on.
            activity!!.alert(getString(R.string.setting_alert_noinput)) {
                title = "ERROR"
                positiveButton("OK") {}
            }.show()
            false
        }
    }
}
