/*
 * Passes this Application to ActivityManager.init when the process's application object is
 * created.
 */
package com.example.kyrowallet

import android.app.Application
import com.example.kyrowallet.activity.ActivityManager

class KyroApp : Application() {

    override fun onCreate() {
        super.onCreate()

        ActivityManager.init(this)
    }
}
