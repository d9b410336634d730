/*
 * Robolectric tests of MainActivity. A first launch with nothing stored starts the initial setup,
 * and stored settings show Home with its word counts. The bottom navigation swaps the four tabs.
 * The last test holds background tasks with holdTasks, so the Exam tab's ranking load finishes
 * only after Home is shown again, and checks that Home stays in place.
 */
package com.ralrenix.kei.jpvocabulary

import android.support.design.widget.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstLaunchOpensInitialSetup() {
        val main = launchMain()
        // No settings are stored here, so Main hands off to SettingActivity in init mode.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        assertEquals("init", intent.getStringExtra("SETTING_MODE"))
    }

    @Test
    fun storedSettingsShowHomeWithCountsFromTheLevelsAsset() {
        storeSettings()
        val main = launchMain()
        val home = main.shown() as HomeFragment
        assertEquals("JLPT N5", home.text(R.id.purposeText))
        // No study has been recorded, so the day and word counts start at 0.
        assertEquals("0", home.text(R.id.textDayCount))
        assertEquals("0", home.text(R.id.textWordCount1))
        assertEquals("0", home.text(R.id.textWordCount2))
        // the N5 asset holds 15 words whose reading is shorter than 12 characters
        assertEquals("15", home.text(R.id.textWordCount3))
        // back sends the task to the background instead of closing Main
        main.onBackPressed()
        assertFalse(main.isFinishing)
    }

    @Test
    fun bottomNavigationSwapsTheTabs() {
        storeSettings()
        val main = launchMain()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        for ((item, type) in listOf(R.id.navigation_revise to ReviseFragment::class.java, R.id.navigation_exam to ExamFragment::class.java,
                R.id.navigation_settings to SettingFragment::class.java, R.id.navigation_home to HomeFragment::class.java)) {
            // Each item is selected, and the test waits until the fragment of the matching type is
            // shown.
            navigation.selectedItemId = item
            waitUntil { type.isInstance(main.shown()) }
            // the Exam tab reads the ranking in the background: wait for its answer (no server here)
            if (item == R.id.navigation_exam) {
                waitUntil { ShadowToast.getTextOfLatestToast() != null }
                assertEquals("インターネットに接続できません。", ShadowToast.getTextOfLatestToast())
            }
            assertEquals(item, navigation.selectedItemId)
        }
        // the Exam tab is left before the ranking answers
        val held = holdTasks()
        // The ranking load is held until the tab has been left.
        navigation.selectedItemId = R.id.navigation_exam
        idle()
        navigation.selectedItemId = R.id.navigation_home
        idle()
        // Releasing the load afterwards lets the late answer arrive while Home is shown.
        held.countDown()
        finishTasks()
        assertTrue(main.shown() is HomeFragment)
    }
}
