package org.belvotro.app

import android.app.Application

/** The process entry named in the manifest: app-wide objects that need the Application start here. */
class BelvotroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLanguages.application = this
    }
}
