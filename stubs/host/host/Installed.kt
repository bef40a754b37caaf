// Puts another app into Robolectric's package manager, as if it were installed. Where that app's
// SDK checks its signing certificate (WeChat's does), the package gets that certificate, which is
// public: the app's APK carries it. Where the SDK checks the app's version (Xiaohongshu's does),
// the package gets a version that SDK takes.
package host

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import org.robolectric.Shadows.shadowOf

object Installed {
    private val certificates = mapOf(
        "com.tencent.mm" to "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499",
    )

    private val versionCodes = mapOf("com.xingin.xhs" to 8_000_000L)
    // The meta-data an app's manifest carries that another app's SDK reads: the WeChat SDK sends a
    // pay request to the activity of WeChat that WeChat names there.
    private fun metaData(packageName: String) = when (packageName) {
        "com.tencent.mm" -> Bundle().apply {
            putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntryActivity")
        }
        else -> null
    }

    fun install(context: Context, packageName: String) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                metaData = metaData(packageName)
            }
            // Only com.tencent.mm gets a signature and only com.xingin.xhs a nonzero version code.
            // Any other package is installed unsigned with version code 0, whereas a package
            // Android really installs always carries its signing certificate.
            signatures = certificates[packageName]?.let { arrayOf(Signature(it)) }
            longVersionCode = versionCodes[packageName] ?: 0
        })
    }
}
