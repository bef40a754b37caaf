// Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid.core): the identifiers come from
// a service of the phone maker's system, which this device does not have. The stand-in answers as
// such a device: InitSdk returns "device not supported" and the listener gets no identifiers.
package com.bun.miitmdid.core

import android.content.Context
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

object MdidSdkHelper {
    const val INIT_ERROR_DEVICE_NOSUPPORT = 1008612

    private var timeoutMs = 0L

    /** A blank certificate is refused; the stand-in cannot check a certificate's signature. */
    @JvmStatic
    fun InitCert(context: Context, cert: String?): Boolean = !cert.isNullOrBlank()

    @JvmStatic
    fun setGlobalTimeout(timeoutMs: Long) {
        this.timeoutMs = timeoutMs
    }

    @JvmStatic
    fun InitSdk(context: Context, isLogOn: Boolean, isGetOAID: Boolean, isGetVAID: Boolean, isGetAAID: Boolean,
                listener: IIdentifierListener): Int {
        listener.onSupport(object : IdSupplier {
            override fun getOAID(): String = ""
            override fun getVAID(): String = ""
            override fun getAAID(): String = ""
        })
        return INIT_ERROR_DEVICE_NOSUPPORT
    }
}
