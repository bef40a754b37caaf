/*
 * Reads device advertising identifiers through MdidSdkHelper and passes them to DeviceSync. Call
 * setCertKey before initOaid, because initOaid reads the stored key when it sets up the
 * certificate. Results come back through onSupport on this same object.
 */
package app.oaid

import android.content.Context
import android.util.Log
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

object OaidHelper: IIdentifierListener {
    /**
     * Holds the result of InitCert; while it stays false, each initOaid call tries the certificate
     * step again.
     */
    private var certInitialized = false

    private var certKey = ""

    fun setCertKey(certKey: String) {
        this.certKey = certKey
    }


    // The function that is called when there is a OAID callback
    override fun onSupport(supplier: IdSupplier?) {
        // A null supplier is ignored and nothing is saved; otherwise the OAID, VAID and AAID are
        // saved together in one call.
        supplier?.let {
            DeviceSync.saveIdentifiers(it.getOAID(), it.getVAID(), it.getAAID())
        }
    }


    // get Oaid
    fun initOaid(context: Context) {
        // init cert
        if (!certInitialized) {
            Log.d("OAIDHelper", "init oaid cert")
            runCatching {
                certInitialized = MdidSdkHelper.InitCert(context, certKey)
            }.onFailure {
                Log.e("OAIDHelper", "init cert failed", it)
            }
            if (!certInitialized) {
                Log.w("OAIDHelper", "cert init failed")
            }
        }
        runCatching {
            MdidSdkHelper.setGlobalTimeout(5000)
        }.onFailure { it.printStackTrace() }

        val result = runCatching {
            // Passing this as the listener routes the SDK's answer into onSupport. Failures here
            // are only printed, so the caller gets no signal.
            MdidSdkHelper.InitSdk(context, false, true, true, true, this)
        }
        result.onFailure {
            it.printStackTrace()
        }
    }


}
