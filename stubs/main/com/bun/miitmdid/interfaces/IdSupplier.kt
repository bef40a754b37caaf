// Stand-in for the MSA OAID SDK's IdSupplier (com.bun.miitmdid.interfaces): the identifiers the
// device's OAID service gives.
package com.bun.miitmdid.interfaces

interface IdSupplier {
    fun getOAID(): String?
    fun getVAID(): String?
    fun getAAID(): String?
}
