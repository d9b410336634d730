// Stand-in for Firebase Analytics, an analytics service that no registry here serves: getInstance hands back
// an instance that sends nothing anywhere.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
