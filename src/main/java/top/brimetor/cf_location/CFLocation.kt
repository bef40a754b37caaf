package top.brimetor.cf_location

/**
 * time carries Location.time, the fix time in epoch milliseconds.
 */
data class CFLocation(var lat: Double, var lng: Double, var time: Long, var type: String)
