/*
 * Subscribes one object to Android location updates from the best fine-accuracy provider, plus
 * fused, passive and GPS providers when present, and filters each fix before handing it to a
 * single listener. initialize must run first to hold the context weakly and set up the logger.
 * start then stores the listener and filter flag and registers providers, and stop clears them and
 * removes the registrations. Each incoming fix goes through the WGS-84 to GCJ-02 transform and is
 * checked against lastLocation. A fix that passes is stored and sent on with a coordinate type
 * label, while the started flag drops fixes that arrive when the monitor is not running.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

import vallator.CfLogger

import top.brimetor.cf_location.core.CFLocationListener
import top.brimetor.cf_location.util.GPSToGCJ

object LocationMonitor : LocationListener {

    /**
     * Set only when at least one provider was registered; cleared by stop, and onLocationChanged
     * ignores fixes while it is false.
     */
    private var started = false

    /**
     * Reference point for the filter: the last accepted fix or the seeded last known one. stop
     * does not clear it, so after a restart new fixes are still compared with the old point.
     */
    private var  lastLocation: Location? = null

    /**
     * Weak so this process-wide object does not keep the context alive; readers check it through
     * hasContext or hasPermission before dereferencing.
     */
    private lateinit var  mContext: WeakReference<Context>

    private var  listener: CFLocationListener? = null


    /**
     * Passed with minDistance, in metres, to every requestLocationUpdates call below.
     */
    private var  minTimeMs = 1000L * 3 // 3 seconds

    private var  minDistance = 10F

    /**
     * Created in init only on API 24 and later, so on older devices it stays null and every GNSS
     * call is skipped.
     */
    private var  gnssCallback: GnssCallback? = null

    /**
     * init sets it to true, but each start replaces it with its own argument.
     */
    private var filterEnabled = false

    /**
     * Must run before start; without it hasPermission finds no context and requestUpdates returns
     * early.
     */
    fun initialize(context: Context) {
        mContext = WeakReference(context)

        CfLogger.init(context);
    }

    /**
     * Registers this listener with several providers at once, so fixes for the same movement can
     * arrive from more than one source and are sorted out by the filter in onLocationChanged.
     */
    private fun requestUpdates() {
        if(!hasPermission()) {
            log("permission not grant");
            return
        }

        // hasPermission just returned true, which requires hasContext to have found a live
        // reference.
        var context = mContext.get()!!;

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager;

        val providers: MutableList<String> = mutableListOf();



        // getBestProvider with enabledOnly true returns an enabled provider for this profile, or
        // null when none is enabled.
        val criteria = Criteria().apply {
            accuracy = Criteria.ACCURACY_FINE  //更高精度
            powerRequirement = Criteria.POWER_HIGH
            isCostAllowed = true
            isAltitudeRequired = false
        }
        val provider = locationManager.getBestProvider(criteria, true)

        // Stays empty when there is no best provider, so the fused check below then depends only
        // on the provider list.
        var bestProvider = "";

        if (provider !== null) {
            locationManager.requestLocationUpdates(provider, minTimeMs, minDistance, this, Looper.getMainLooper())
            providers.add(provider)
            // Seeds the filter so the first update is compared with the last known fix, turned into
            // GCJ-02 inside China as later fixes are. It may be null.
            lastLocation = locationManager.getLastKnownLocation(provider)?.also {
                val latLng = GPSToGCJ.transformWGS84ToGCJ(it.latitude, it.longitude)
                it.latitude = latLng[0]
                it.longitude = latLng[1]
            }
            log("best provider:${provider}")

            bestProvider = provider;
        }


        // Passing false lists providers whether enabled or not, so each branch below tests
        // presence, and only the GPS branch also checks the enabled setting.
        val allProviders = locationManager.getProviders(false)
        log("all providers ${allProviders}")
        // 融合定位
        if (allProviders.contains(LocationManager.FUSED_PROVIDER) && bestProvider != LocationManager.FUSED_PROVIDER) {
            // The fused request is made only on API 31 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                locationManager.requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER,
                    minTimeMs, // 3 seconds
                    minDistance, // 10 meters
                    this, // the LocationListener to receive updates
                    Looper.getMainLooper() // the Looper to use for processing updates
                );
                providers.add(LocationManager.FUSED_PROVIDER)
            }
        }

        // 被动定位：定位信息存在时才起作用
        if (allProviders.contains(LocationManager.PASSIVE_PROVIDER)) {
            // No Looper is passed here, so these updates are delivered on the calling thread's
            // Looper.
            locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                minTimeMs, // 3 seconds
                minDistance, // 10 meters
                this // the LocationListener to receive updates
            );

            providers.add(LocationManager.PASSIVE_PROVIDER)
        }

        if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
            // gps enabled 设置是否打开才有效
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Unregistering first keeps repeated start calls from leaving the same
                    // callback registered twice.
                    if (gnssCallback != null) {
                        locationManager.unregisterGnssStatusCallback(gnssCallback!!)

                        locationManager.registerGnssStatusCallback(
                            gnssCallback!!,
                            Handler(Looper.getMainLooper())
                        )
                    }
                }
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    minTimeMs,
                    minDistance,
                    this,
                    Looper.getMainLooper()
                )
                providers.add(LocationManager.GPS_PROVIDER)
            } else {
                log("no permission for gps provider.")
            }
        } else {
            // On a device without a GPS provider, any GNSS callback registered earlier is removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (gnssCallback != null) {
                    log("unregisterGnssStatusCallback")
                    locationManager.unregisterGnssStatusCallback(gnssCallback!!)
                }
            }
        }

        // When no provider was registered started is not set here, so fixes are ignored unless an
        // earlier start left it true.
        if (providers.size > 0) {
            started = true;
        }
    }

    /**
     * A second start without stop replaces the listener and filter flag and requests updates
     * again.
     */
    fun start(listener: CFLocationListener, enabled: Boolean) {
        LocationMonitor.filterEnabled = enabled

        LocationMonitor.listener = listener;

        requestUpdates();
    }

    /**
     * listener and started are cleared even when the context is gone; the registrations then stay
     * in place, but their fixes are dropped at the started check.
     */
    fun stop() {
        listener = null
        started = false

        if(!hasContext()) {
            return
        }
        log("stopMonitorlocation");

        var context = mContext.get()!!;

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssCallback!!)
            }
        }

        locationManager.removeUpdates(this);
    }

    /**
     * False before initialize, via the lateinit check, and after the context has been collected.
     */
    private fun hasContext() : Boolean{

        if(!::mContext.isInitialized || mContext.get() == null) {
            return false;
        }

        return true
    }

    /**
     * Checks only coarse location permission, and returns false when there is no context.
     */
    fun hasPermission(): Boolean {
        if(!hasContext()) {
            return false;
        }

        val context = mContext.get()!!;

        return (ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    fun isStarted(): Boolean {
        return started
    }

    fun log(msg: String) {
        CfLogger.getInstance().logTagged("CFLocation", msg)
    }

    /**
     * Runs once, when the object is first accessed.
     */
    init {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            gnssCallback = GnssCallback()
        }

        filterEnabled = true

    }

    /**
     * Rewrites the given Location in place, so the listener and lastLocation both see the
     * transformed coordinates.
     */
    override fun onLocationChanged(location: Location) {
        if(!started) {
            return
        }

        // The label is chosen from the raw coordinates before they are rewritten below.
        val coordType = if (GPSToGCJ.outOfChina(location.getLatitude(), location.getLongitude()))  "wgs" else "gcj"

        val latLngArray: DoubleArray = GPSToGCJ.transformWGS84ToGCJ(location.latitude, location.longitude)
        location.latitude = latLngArray[0];
        location.longitude = latLngArray[1];

        log("onLocationChanged:${location.latitude}--${location.longitude}")

        // isComplete is checked only on API 33 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!location.isComplete) {
                log("定位未完成，忽略")
                return
            }
        }

        // Rejects points such as (0, 0) from an empty fix. Real points within 1 degree of both the
        // equator and the prime meridian are dropped too.
        if (abs(location.latitude) < 1.0 && abs(location.longitude) < 1.0) {
            log("经纬度同时小于1，忽略")
            return
        }

        log("获取到点:${location}")

        // SimpleDateFormat uses the default time zone and locale here.
        log("点的时间:${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(location.time))}")

        log("是否过滤当前点:${filterEnabled}")

        // Skipped when filtering is off or no reference fix exists yet, so the first fix only has
        // to pass the checks above.
        if (filterEnabled && lastLocation != null) {
            // Accuracy is a radius, so larger is worse. Example: a fix 20 m away with accuracy 15
            // against a stored 10 is dropped, while the same fix with accuracy 8 is kept.
            if (location.distanceTo(lastLocation!!) < 30 && location.accuracy >= lastLocation!!.accuracy) {
                log("新来的点距离太近且精度没有提升，忽略")
                return
            }
            //新点时间早于现有点
            if (location.time < lastLocation!!.time) {
                log("新来的点时间更老，忽略${mContext.javaClass.name}")
                return
            }
            //上一个点是gps，新的点是network，忽略掉高速点
            if (lastLocation!!.provider == LocationManager.GPS_PROVIDER && location.provider == LocationManager.NETWORK_PROVIDER) {
                val distance = location.distanceTo(lastLocation!!)
                // Location.time is in milliseconds; the difference in seconds gives metres per
                // second: 120 m over 2000 ms gives 60.
                val timeDiff = (location.time - lastLocation!!.time) / 1000f
                // Equal timestamps give zero and skip the division; older fixes have already
                // returned above, so a negative value cannot reach here.
                if (timeDiff > 0) {
                    //速度
                    val speed = distance / timeDiff
                    // 60 m/s is 216 km/h, so a jump of 200 m in 2 s (100 m/s) is dropped.
                    if (speed > 60) {
                        log("飘点了，忽略:${speed}")
                        return
                    }
                }
            }
        }

        // Only accepted fixes become the new reference point.
        this.lastLocation = location;

        log("实时位置更新[${location.provider}]--位置时间:${location.time}--${location}")
        log("经纬度:${location.latitude}--${location.longitude}")

        listener?.onLocationChanged(location, coordType)
    }



    // GnssStatus 回调
    class GnssCallback : GnssStatus.Callback() {
        /**
         * These callbacks only log: the time to first fix arrives in milliseconds, and no monitor
         * state is changed.
         */
        override fun onFirstFix(ttffMillis: Int) {
            log("Gps onFirstFix + $ttffMillis")

        }

        override fun onStarted() {
            log("Gnss onStarted")
        }

        override fun onStopped() {
            log("Gnss onStopped")

            isStarted()
        }

        override fun onSatelliteStatusChanged(status: GnssStatus) {
        }
    }
}
