/*
 * Initializes CfLogger with the context that AppApplication.onCreate passes in.
 */
package app.init

import android.content.Context
import vallator.CfLogger

object AppInitializer {

    fun init(context: Context, currentProcessName: String) {
        CfLogger.init(context)
    }
}
