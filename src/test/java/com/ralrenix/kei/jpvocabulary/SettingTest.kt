/*
 * Robolectric tests of the settings screens. The first test walks SettingActivity's five initial
 * setup pages in order. It checks that saving with a required value missing raises an ERROR alert
 * and keeps the page, and that the last save stores every value and opens Main on Home. Later
 * tests edit one page from the Settings tab or from Home, save a picked picture as JPEG, and open
 * the transfer web pages. Helpers save a page, pick a spinner item by its text, and check the
 * error alert.
 */
package com.ralrenix.kei.jpvocabulary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.support.v4.app.Fragment
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingTest {

    private fun SettingActivity.save() {
        // idle lets the click's page change or alert finish before the test reads the screen.
        findViewById<Button>(R.id.saveButton).performClick()
        idle()
    }

    private fun Fragment.select(id: Int, item: String) {
        val spinner = view!!.findViewById<Spinner>(id)
        // Picks the first adapter position whose item equals the text. first throws if no item
        // matches, which fails the test.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == item })
    }

    private fun assertErrorAlertAndStays(setting: SettingActivity, page: Class<*>) {
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        assertEquals("ERROR", shadowOf(alert).title)
        // Dismissed so that the next save's alert is the latest one checked.
        alert.dismiss()
        assertTrue(page.isInstance(setting.shown()))
        assertFalse(setting.isFinishing)
    }

    @Test
    fun firstLaunchWalksTheFivePagesThenShowsHome() {
        val setting = follow(launchMain(), SettingActivity::class.java)
        // On the first page there is nowhere to go back to, so the back image is hidden and a back
        // press doesn't finish.
        assertEquals(View.INVISIBLE, setting.findViewById<View>(R.id.backButton).visibility)
        assertEquals("次へ", setting.text(R.id.saveButton))
        setting.onBackPressed()
        assertFalse(setting.isFinishing)

        val username = setting.shown() as SettingUsernameFragment
        assertEquals("[初期設定1/5] ユーザー名", username.text(R.id.usernameText))
        // Saving with an empty name raises the error alert.
        setting.save()
        assertErrorAlertAndStays(setting, SettingUsernameFragment::class.java)
        username.view!!.findViewById<EditText>(R.id.usernameEdit).setText("王")
        setting.save()

        val school = setting.shown() as SettingSchoolnameFragment
        assertTrue(school.text(R.id.schoolnameText).startsWith("[初期設定2/5]"))
        setting.save()
        assertErrorAlertAndStays(setting, SettingSchoolnameFragment::class.java)
        school.select(R.id.schoolnameSpinner, "独学")
        setting.save()

        val hometown = setting.shown() as SettingHometownFragment
        assertTrue(hometown.text(R.id.hometownText).startsWith("[初期設定3/5]"))
        // A country alone isn't enough; the page also needs a city.
        hometown.select(R.id.countrySpinner, "中国")
        setting.save()
        assertErrorAlertAndStays(setting, SettingHometownFragment::class.java)
        hometown.select(R.id.citySpinner, "上海市")
        setting.save()

        val purpose = setting.shown() as SettingPurposeFragment
        assertTrue(purpose.text(R.id.purposeText).startsWith("[初期設定4/5]"))
        purpose.select(R.id.purposeSpinner, "JLPT N4")
        setting.save()

        val task = setting.shown() as SettingTaskFragment
        assertTrue(task.text(R.id.taskText).startsWith("[初期設定5/5]"))
        // On the last page the button shows a different label.
        assertEquals("変更", setting.text(R.id.saveButton))
        // Only the new-word count is set, so the save fails until the revise count is chosen too.
        task.select(R.id.newSpinner, "10")
        setting.save()
        assertErrorAlertAndStays(setting, SettingTaskFragment::class.java)
        task.select(R.id.reviseSpinner, "5")
        setting.save()

        val p = prefs()
        // Each answer is stored as a string under its own key.
        assertEquals(listOf("王", "独学", "中国", "上海市", "JLPT N4", "10", "5"),
                listOf("USER_NAME", "SCHOOL_NAME", "COUNTRY_NAME", "CITY_NAME", "PURPOSE_LEVEL", "NEW_NUMBER", "REVISE_NUMBER").map { p.getString(it, "") })
        // 1 to 99, then yyyyMMddHHmmss
        assertTrue(p.getString("USER_ID", "")!!.matches(Regex("[1-9][0-9]?20\\d{12}")))
        // Finishing the setup closes it and starts Main.
        assertTrue(setting.isFinishing)
        val main = follow(setting, MainActivity::class.java)
        assertTrue(main.shown() is HomeFragment)
        assertEquals("JLPT N4", (main.shown() as HomeFragment).text(R.id.purposeText))
    }

    private fun settingsTab(): Pair<MainActivity, SettingFragment> {
        storeSettings()
        val main = launchMain()
        main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_settings
        waitUntil { main.shown() is SettingFragment }
        return main to main.shown() as SettingFragment
    }

    @Test
    fun settingsTabShowsTheValuesAndEditsOnePage() {
        val (main, tab) = settingsTab()
        // The tab shows the stored values in these views, in this order.
        assertEquals(listOf("720261218120000", "王", "独学", "中国", "上海市", "JLPT N5", "5", "0"),
                listOf(R.id.useridText, R.id.usernameText, R.id.schoolnameText, R.id.hometownText1, R.id.hometownText2,
                        R.id.purposeText, R.id.taskText1, R.id.taskText2).map { tab.text(it) })

        tab.click(R.id.usernameEditButton)
        var setting = follow(main, SettingActivity::class.java)
        // EDIT_INFO names the single page that the edit opens, and that page's title has no setup
        // step prefix.
        assertEquals("username", setting.intent.getStringExtra("EDIT_INFO"))
        val username = setting.shown() as SettingUsernameFragment
        assertEquals("ユーザー名", username.text(R.id.usernameText))
        // Clearing the name makes the save fail, as in the first setup.
        username.view!!.findViewById<EditText>(R.id.usernameEdit).setText("")
        setting.save()
        assertErrorAlertAndStays(setting, SettingUsernameFragment::class.java)
        username.view!!.findViewById<EditText>(R.id.usernameEdit).setText("李")
        setting.save()
        assertTrue(setting.isFinishing)

        // the stored school is preselected; the back image closes without saving
        tab.click(R.id.schoolnameEditButton)
        setting = follow(main, SettingActivity::class.java)
        val school = setting.shown() as SettingSchoolnameFragment
        assertEquals("独学", school.view!!.findViewById<Spinner>(R.id.schoolnameSpinner).selectedItem)
        school.select(R.id.schoolnameSpinner, "山野日本語学校")
        // The back image closes the page without storing the changed school.
        setting.findViewById<View>(R.id.backButton).performClick()
        assertTrue(setting.isFinishing)

        // onResume reloads the stored values, so the new name and the unchanged school appear.
        tab.onResume()
        assertEquals("李", tab.text(R.id.usernameText))
        assertEquals("独学", tab.text(R.id.schoolnameText))
    }

    @Test
    fun homePurposeButtonOpensThePurposePage() {
        storeSettings()
        val main = launchMain()
        (main.shown() as HomeFragment).click(R.id.purposeEditButton)
        val setting = follow(main, SettingActivity::class.java)
        val purpose = setting.shown() as SettingPurposeFragment
        // The stored level is preselected in the spinner.
        assertEquals("JLPT N5", purpose.view!!.findViewById<Spinner>(R.id.purposeSpinner).selectedItem)
        purpose.select(R.id.purposeSpinner, "JLPT N1")
        setting.save()
        assertTrue(setting.isFinishing)
        assertEquals("JLPT N1", prefs().getString("PURPOSE_LEVEL", ""))
    }

    @Test
    fun pickedUserPictureIsSavedAsJpegAndShown() {
        val (main, tab) = settingsTab()
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

        tab.click(R.id.userpicEditButton)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        // A cancelled pick stores nothing. The second pick returns a PNG file.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        tab.click(R.id.userpicEditButton)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // The picture is saved in the background, so the test polls for its stored path.
        waitUntil { prefs().getString("USERPIC_URI", "") != "" }
        val saved = File(prefs().getString("USERPIC_URI", "")!!)
        assertEquals(File(main.filesDir, "image").path, saved.parent)
        val bytes = saved.readBytes()
        // The first two bytes, FF D8, are the JPEG start marker, so the PNG was re-encoded.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        // The image view shows the picture once it has loaded.
        waitUntil { tab.view!!.findViewById<ImageView>(R.id.userpicImage).drawable != null }

        // the tab is left before another picked picture is saved
        val held = holdTasks()
        tab.click(R.id.userpicEditButton)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        idle()
        held.countDown()
        finishTasks()
        // Finishing the save after the tab is gone leaves Home shown.
        assertTrue(main.shown() is HomeFragment)
    }

    @Test
    fun transferRowsOpenTheirPages() {
        val (main, tab) = settingsTab()
        for ((row, url) in listOf(R.id.constraintLayout8 to "https://transfer-site.example/?utm_source=vocabapp&utm_medium=app&utm_campaign=liuxue",
                R.id.constraintLayout9 to "https://transfer-site.example/zufang/?utm_source=vocabapp&utm_medium=app&utm_campaign=zufang")) {
            // Each row opens TransferActivity on its own page.
            tab.click(row)
            val transfer = follow(main, TransferActivity::class.java)
            val web = transfer.findViewById<WebView>(R.id.transferWebView)
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            // The web view refuses mixed content and runs JavaScript.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
            assertTrue(web.settings.javaScriptEnabled)
            transfer.findViewById<View>(R.id.transferBackButton).performClick()
            // The back button finishes the activity.
            assertTrue(transfer.isFinishing)
        }
    }
}
