// Stand-in for the MSA OAID SDK's IIdentifierListener (com.bun.miitmdid.interfaces): told the
// identifiers once the device's OAID service answers.
package com.bun.miitmdid.interfaces

interface IIdentifierListener {
    fun onSupport(supplier: IdSupplier?)
}
