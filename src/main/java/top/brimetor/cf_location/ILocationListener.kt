/*
 * Receiver for location updates already converted to CFLocation.
 */
package top.brimetor.cf_location

interface ILocationListener {

    fun onLocationUpdate(location: CFLocation)

}
