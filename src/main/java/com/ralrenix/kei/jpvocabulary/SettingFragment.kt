/*
 * Shows the user's stored profile values on a settings screen, opens an edit screen for each
 * field, and lets the user pick a new profile picture. onCreateView inflates the layout and wires
 * each button to an Intent, and onResume refills the text fields and picture from the default
 * shared preferences. A picked photo arrives in onActivityResult, which builds a Glide bitmap
 * request sized to the image view and hands it to SaveImageTask. That task writes a JPEG under the
 * app's files directory off the main thread, then stores its path under USERPIC_URI and shows it.
 * pview is set in onCreateView and read by every later method, so none of them may run before it.
 */
package com.ralrenix.kei.jpvocabulary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import android.content.Intent

class SettingFragment : Fragment() {
    /**
     * onActivityResult acts only on results that come back with this request code.
     */
    val CHOOSE_PHOTO_REQUEST_CODE = 1
    /**
     * This is lateinit, so reading it before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pview: View

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        pview = inflater.inflate(R.layout.fragment_setting, container, false)

        // propagate activities to each button
        pview.findViewById<ImageButton>(R.id.usernameEditButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Each edit button opens SettingActivity with SETTING_MODE "ongoing" and
                        // an EDIT_INFO value naming the field. The five listeners differ only in
                        // that value: username, schoolname, hometown, purpose or task.
                        val intent = Intent(pview.context, SettingActivity::class.java)
                        intent.putExtra("SETTING_MODE", "ongoing")
                        intent.putExtra("EDIT_INFO", "username")
                        startActivity(intent)
                    }
                })

        pview.findViewById<ImageButton>(R.id.schoolnameEditButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(pview.context, SettingActivity::class.java)
                        intent.putExtra("SETTING_MODE", "ongoing")
                        intent.putExtra("EDIT_INFO", "schoolname")
                        startActivity(intent)
                    }
                })

        pview.findViewById<ImageButton>(R.id.hometownEditButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(pview.context, SettingActivity::class.java)
                        intent.putExtra("SETTING_MODE", "ongoing")
                        intent.putExtra("EDIT_INFO", "hometown")
                        startActivity(intent)
                    }
                })

        pview.findViewById<ImageButton>(R.id.purposeEditButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(pview.context, SettingActivity::class.java)
                        intent.putExtra("SETTING_MODE", "ongoing")
                        intent.putExtra("EDIT_INFO", "purpose")
                        startActivity(intent)
                    }
                })

        pview.findViewById<ImageButton>(R.id.taskEditButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(pview.context, SettingActivity::class.java)
                        intent.putExtra("SETTING_MODE", "ongoing")
                        intent.putExtra("EDIT_INFO", "task")
                        startActivity(intent)
                    }
                })

        pview.findViewById<ImageButton>(R.id.userpicEditButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Asks any app that offers content for an item of any image type.
                        // CATEGORY_OPENABLE limits the choice to items that can be opened as a
                        // stream. Starting it from the fragment sends the result to this
                        // fragment's onActivityResult.
                        val intent: Intent = Intent()
                        intent.setType("image/*")
                        intent.setAction(Intent.ACTION_GET_CONTENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        startActivityForResult(intent, CHOOSE_PHOTO_REQUEST_CODE)
                    }

                })

        pview.findViewById<ConstraintLayout>(R.id.constraintLayout8).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Both rows open TransferActivity and differ only in the TARGET extra,
                        // studyabroad or roomsearch.
                        val intent = Intent(pview.context, TransferActivity::class.java)
                        intent.putExtra("TARGET", "studyabroad")
                        startActivity(intent)
                    }
                })
        pview.findViewById<ConstraintLayout>(R.id.constraintLayout9).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(pview.context, TransferActivity::class.java)
                        intent.putExtra("TARGET", "roomsearch")
                        startActivity(intent)
                    }
                })

        return pview
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so values saved in SettingActivity appear as soon as the user
        // comes back.
        getSharedPreferenceData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == CHOOSE_PHOTO_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    // The file name is the current time as 14 digits, down to the second, plus
                    // ".jpg". Two picks within the same second map to the same path.
                    val sdf:SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
                    val extension:String = ".jpg"
                    val currentTime = Date()
                    val saveFileName:String = sdf.format(currentTime) + extension
                    // The directory path is passed to the task separately so it can create the
                    // folder before writing the file.
                    val saveFilePath:String = activity!!.applicationContext.filesDir.toString() + "/image/" + saveFileName
                    val saveDirPath:String  = activity!!.applicationContext.filesDir.toString() + "/image/"

                    // Sizes the bitmap to the view's current width and height, and centerCrop
                    // fills both, so the saved file already matches the displayed size.
                    val reqOptions = RequestOptions().override(
                            pview.findViewById<ImageView>(R.id.userpicImage).width,
                            pview.findViewById<ImageView>(R.id.userpicImage).height).centerCrop()
                    // asBitmap makes the task receive a Bitmap it can compress. data.data!! throws
                    // if the result intent carries no URI.
                    val requestBuilder = Glide.with(activity!!).asBitmap().load(data.data!!.toString()).apply(reqOptions)

                    // Nothing is stored here; the preference changes only after the task reports
                    // success.
                    SaveImageTask(this, requestBuilder, saveFilePath, saveDirPath).execute()
                }
            }
        }
    }


    /**
     * Every key defaults to an empty string, so a value that was never saved shows as blank text.
     */
    private fun getSharedPreferenceData() {
        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        pview.findViewById<TextView>(R.id.useridText).setText(sp.getString("USER_ID", ""))
        pview.findViewById<TextView>(R.id.usernameText).setText(sp.getString("USER_NAME", ""))
        pview.findViewById<TextView>(R.id.schoolnameText).setText(sp.getString("SCHOOL_NAME", ""))
        pview.findViewById<TextView>(R.id.hometownText1).setText(sp.getString("COUNTRY_NAME", ""))
        pview.findViewById<TextView>(R.id.hometownText2).setText(sp.getString("CITY_NAME", ""))
        pview.findViewById<TextView>(R.id.purposeText).setText(sp.getString("PURPOSE_LEVEL", ""))
        pview.findViewById<TextView>(R.id.taskText1).setText(sp.getString("NEW_NUMBER", ""))
        pview.findViewById<TextView>(R.id.taskText2).setText(sp.getString("REVISE_NUMBER", ""))

        val uri = sp.getString("USERPIC_URI", "")
        // The picture is loaded only when a path has been stored; otherwise the view keeps the
        // image set in the layout.
        if(uri != "") {
            getUserPicImage(uri!!)
        }

    }


    /**
     * The placeholder shows while loading, and the error image shows when the stored file cannot
     * be read. Glide.with(this) ties the request to this fragment's lifecycle.
     */
    private fun getUserPicImage(uri: String) {
        val reqOptions = RequestOptions().override(
                pview.findViewById<ImageView>(R.id.userpicImage).width,
                pview.findViewById<ImageView>(R.id.userpicImage).height
        ).centerCrop().placeholder(R.drawable.ic_person_24dp).error(R.drawable.ic_person_24dp)
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(this)
                .load(uri)
                .apply(reqOptions)
        requestBuilder.into(pview.findViewById(R.id.userpicImage))
    }


    /**
     * Nested rather than inner, and holding the fragment only weakly, so a running save does not
     * keep a closed fragment alive; onPostExecute does nothing if it has been collected or
     * detached.
     */
    class SaveImageTask(fragment: SettingFragment, rb: RequestBuilder<Bitmap>, filePath: String, directoryPath: String):
            AsyncTask<String, String, String>() {
        private val weakFragment: WeakReference<SettingFragment> = WeakReference(fragment)
        /**
         * This is a bitmap request, so in doInBackground submit().get() yields a Bitmap ready to
         * compress.
         */
        private val requestBuilder = rb
        /**
         * The same path is both written to disk and saved in preferences as USERPIC_URI.
         */
        private val fileUri = filePath
        private val directoryUri = directoryPath

        /**
         * params is not read. The returned "success" or empty string is the only signal
         * onPostExecute checks.
         */
        override fun doInBackground(vararg params: String): String {
            var result: String = ""
            try {
                // get() blocks this worker thread until Glide has loaded and resized the image;
                // any load failure ends up in the catch.
                val bitmap = requestBuilder.submit().get()
                val directory = File(directoryUri)
                if(!directory.exists()) {
                    // mkdir creates only the last folder, which is enough because filesDir itself
                    // already exists.
                    directory.mkdir()
                }

                val file = File(fileUri)
                // JPEG at quality 85. use closes the stream even if compress throws.
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                    fos.flush()
                }

                // Both outcomes are logged at error level.
                Log.e("SaveImageTask", "It was succeeded to save an image.")
                result = "success"
            } catch (e: Exception) {
                Log.e("SaveImageTask", "It was failed to save an image.")
                result = ""
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val fragment = weakFragment.get()
            // The isAdded check ensures pview and context belong to a fragment that is still
            // attached before they are touched.
            if(fragment != null && fragment.isAdded) {
                if(result == "success") {
                    // apply writes asynchronously; the next onResume reads this path back through
                    // getSharedPreferenceData.
                    PreferenceManager.getDefaultSharedPreferences(fragment.context).edit()
                            .putString("USERPIC_URI", fileUri).apply()

                    val reqOptions = RequestOptions().override(
                            fragment.pview.findViewById<ImageView>(R.id.userpicImage).width,
                            fragment.pview.findViewById<ImageView>(R.id.userpicImage).height).centerCrop()
                    // Shows the new file right away instead of waiting for the next resume, using
                    // the same sizing as the save request.
                    Glide.with(fragment).load(fileUri).apply(reqOptions)
                            .into(fragment.pview.findViewById(R.id.userpicImage))
                }
            }
        }
    }
}
