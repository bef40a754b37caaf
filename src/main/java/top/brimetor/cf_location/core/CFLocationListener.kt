/*
 * Callback for raw Android Location updates, tagged with a type string.
 */
package top.brimetor.cf_location.core

import android.location.Location

interface CFLocationListener {
    fun onLocationChanged(location: Location, type : String)
}
