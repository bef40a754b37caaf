/*
 * Keeps one process-wide listener and bridges location callbacks to it. init must run first: it
 * initialises LocationMonitor and stores the listener. startLocation then subscribes to
 * LocationMonitor and wraps each Location as a CFLocation for that listener. Start and stop return
 * ErrorCode integers to the caller.
 */
package top.brimetor.cf_location

import android.content.Context
import android.location.Location
import top.brimetor.cf_location.core.CFLocationListener
import unnamed.LocationMonitor

object CFLocationHelper {
    const val KEY_CHANNEL = "cf_location"
    const val KEY_START_LOCAION = "cf_location:start"
    const val KEY_STOP_LOCAION = "cf_location:stop"
    const val CALLBACK_METHOD_LOCATION = "cf_location:loc"

    var mListener: ILocationListener? = null

    fun init(context: Context, listener: ILocationListener) {
        LocationMonitor.initialize(context)
        mListener = listener
    }

    fun startLocation(withFilter : Boolean): Int {
        // Without permission nothing is started and PERMISSION_DENY is returned.
        if (LocationMonitor.hasPermission()) {
            LocationMonitor.start(object : CFLocationListener {
                override fun onLocationChanged(location: Location, type: String) {
                    // Updates are dropped if mListener is null when they arrive.
                    mListener?.onLocationUpdate(
                        CFLocation(
                            location.latitude,
                            location.longitude,
                            location.time,
                            type
                        )
                    )
                }

            }, withFilter)
            return ErrorCode.SUCCESS
        }
        return ErrorCode.PERMISSION_DENY
    }

    fun stopLocation():Int {
        LocationMonitor.stop()
        return ErrorCode.SUCCESS
    }
}
