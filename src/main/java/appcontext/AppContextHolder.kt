/*
 * The read is wrapped in runCatching, so any exception from AppApplication.app or its context
 * comes back as null.
 */
package appcontext

import android.content.Context
import app.init.AppApplication

object AppContextHolder {

    /**
     * The application's context, or null before the application has been created.
     */
    fun appContext(): Context? {
        return runCatching { AppApplication.app.applicationContext }.getOrNull()
    }
}
