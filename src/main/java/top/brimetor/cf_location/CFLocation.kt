package top.brimetor.cf_location

/**
 * long carries Location.time, the fix time in epoch milliseconds.
 */
data class CFLocation(var lat: Double, var lng: Double, var long: Long, var type: String)
