/*
 * Builds one AppContainer when the process starts; other code can read it but not replace it.
 */
package com.cyvevan

import android.app.Application
import com.cyvevan.di.AppContainer

class App : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
