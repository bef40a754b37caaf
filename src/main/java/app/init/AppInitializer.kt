package app.init

import android.content.Context
import applog.AppLogger

object AppInitializer {

    /**
     * This runs in every process that creates the Application, so the logger is initialized once
     * per process.
     */
    fun init(context: Context, currentProcessName: String) {
        AppLogger.init(context)
    }
}
