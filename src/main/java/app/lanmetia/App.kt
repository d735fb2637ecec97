/*
 * Stores the application context in a static field during process start-up, and holds the site's
 * main address.
 */
package app.lanmetia

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        const val MAIN_ADDRESS = "https://lanmetia.app/"
        lateinit var context: Context
    }
}
