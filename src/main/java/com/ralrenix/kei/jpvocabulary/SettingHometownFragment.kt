/*
 * Shows the country and city lists from the host SettingActivity in two spinners, preselects each
 * from the stored COUNTRY_NAME and CITY_NAME preferences, and saveData writes the chosen pair
 * back. onCreateView must run before saveData, because it sets the lateinit fields that saveData
 * reads.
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

class SettingHometownFragment : Fragment() {

    private lateinit var pref : SharedPreferences
    /**
     * This is the root view inflated in onCreateView, and saveData finds both spinners through it.
     */
    private lateinit var pview: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        pview = inflater.inflate(R.layout.fragment_setting_hometown, container, false)

        // タイトルの表示
        if(activity!!.intent.getStringExtra("SETTING_MODE") == "init"){
            pview.findViewById<TextView>(R.id.hometownText).text = StringBuilder().append("[").append(getString(R.string.setting_text_initsetting)).append("3/5] ").append(pview.findViewById<TextView>(R.id.hometownText).text).toString()
        }

        // pref
        pref = PreferenceManager.getDefaultSharedPreferences(activity)

        // 国
        val countryAdapter =  ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, (activity as SettingActivity).countryItems)
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pview.findViewById<Spinner>(R.id.countrySpinner).adapter =countryAdapter
        setSelection(pview.findViewById<Spinner>(R.id.countrySpinner), pref.getString("COUNTRY_NAME", "")!!)

        // 都市
        val cityAdapter =  ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, (activity as SettingActivity).cityItems)
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pview.findViewById<Spinner>(R.id.citySpinner).adapter = cityAdapter
        setSelection(pview.findViewById<Spinner>(R.id.citySpinner), pref.getString("CITY_NAME", "")!!)

        return pview
    }

    // Spinnerの初期値をPref値に合わせる
    private fun setSelection(spinner : Spinner, item : String) {
        val adaptor = spinner.adapter
        var index = 0
        // Each adapter item is compared with equals, so with items [A, B] and stored B the index
        // is 1, and an unmatched value leaves index 0.
        for (i in 0 until adaptor.count) {
            if (adaptor.getItem(i) == item) {
                index = i
                break
            }
        }
        spinner.setSelection(index)
    }

    fun saveData(): Boolean {
        // バリデーションチェック
        if (! (pview.findViewById<Spinner>(R.id.countrySpinner).selectedItem.toString() == "" ||
                    pview.findViewById<Spinner>(R.id.citySpinner).selectedItem.toString() == "") ) {
            // Each value uses its own editor and apply, so the two writes are committed separately
            // and asynchronously.
            pref.edit().putString("COUNTRY_NAME", pview.findViewById<Spinner>(R.id.countrySpinner).selectedItem.toString()).apply()
            pref.edit().putString("CITY_NAME", pview.findViewById<Spinner>(R.id.citySpinner).selectedItem.toString()).apply()
            return true
        }
        activity!!.alert(getString(R.string.setting_alert_nochoice)) {
            title = "ERROR"
            positiveButton("OK") { }
        }.show()
        // False tells the caller that nothing was saved.
        return false
    }
}
