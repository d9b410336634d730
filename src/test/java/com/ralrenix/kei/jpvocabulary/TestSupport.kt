package com.ralrenix.kei.jpvocabulary

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Stores the settings that the first-launch pages would have written. */
fun storeSettings(level: String = "JLPT N5", newNumber: String = "5", reviseNumber: String = "0") {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("USER_ID", "7" + "20261218120000").putString("USER_NAME", "王").putString("SCHOOL_NAME", "独学")
            .putString("COUNTRY_NAME", "中国").putString("CITY_NAME", "上海市").putString("PURPOSE_LEVEL", level)
            .putString("NEW_NUMBER", newNumber).putString("REVISE_NUMBER", reviseNumber).commit()
}

fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the activity that [from] asked for, as the system would. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
    check(intent.component!!.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs posted work and finished background tasks until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

fun AppCompatActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.frameLayout)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

fun Fragment.click(id: Int) = view!!.findViewById<View>(id).performClick()
