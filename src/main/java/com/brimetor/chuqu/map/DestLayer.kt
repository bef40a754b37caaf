/*
 * Takes map commands sent from Flutter over a method channel and keeps the matching overlays on an
 * AMap map: position labels, bordered and plain lines, traffic markers, avatars, navigation
 * avatars, a single pin and day-route lines. layerCalled casts each command's argument map and
 * passes it to one handler. Each handler keeps its markers in an id-keyed map or a single field,
 * so a later call can replace, update or remove them. Marker clicks come back through
 * onMarkerClick, which reads the tag in the marker's Bundle and forwards an action name and id to
 * Flutter. Snapshot is the only command whose handler uses the channel result, and it answers from
 * the screenshot callback.
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log

import appcontext.AppContextHolder

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.brimetor.chuqu.model.DayRouteBean
import com.brimetor.chuqu.model.LineBean
import com.brimetor.chuqu.model.MapAvatarBean
import com.brimetor.chuqu.model.MapLocationBean
import com.brimetor.chuqu.model.MapNavAvatarBean
import com.brimetor.chuqu.model.PositionTopInfo
import com.brimetor.chuqu.model.TrafficBean
import com.brimetor.chuqu.model.parseFromMap

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import top.brimetor.cf_mapview.CFBaseMapLayer
import top.brimetor.cf_mapview.CFMapLocation

class DestLayer : CFBaseMapLayer() {

    /**
     * Key under which the map controller registers and looks up this layer; it is the companion
     * constant "destination".
     */
    override fun getLayerKey() = LAYER_KEY

    /**
     * Bordered lines from drawLine, keyed by the "id" argument, so a new line with the same id
     * replaces the old one.
     */
    private val mLineMakerMap = HashMap<String, LineMarker>()
    /**
     * Position label markers from drawPositions, keyed by each position's id; updatePositionInfo
     * and zoomIn find markers through these keys.
     */
    private val posMakers = HashMap<String, PositionMarker>()
    /**
     * Traffic markers keyed by TrafficBean id; trafficClick looks up the clicked marker here using
     * the id carried in its tag.
     */
    private val trafficMakers = HashMap<String, TrafficMarker>()
    private val avatarMakers = HashMap<String, AvatarMarker>()
    /**
     * Navigation avatars keyed by id; unlike avatarMakers, an entry is moved in place rather than
     * rebuilt when its location changes.
     */
    private val navAvatarMakers = HashMap<String, NaviAvatarMarker>()
    /**
     * Holds the last set of day-route lines; drawDayLines removes it before drawing a new set.
     */
    private var dayMarker: DayRouteMarker? = null

    /**
     * Command names this layer claims; each one needs a matching branch in layerCalled, or it is
     * received and ignored.
     */
    override fun getMethodsList(): MutableList<String> {
        return mutableListOf(
            MAP_ADD_POSITIONS,
            MAP_ADD_LINES,
            MAP_ZOOM_IN,
            MAP_ADD_OR_UPDATE_AVATAR,
            MAP_REMOVE_AVATAR,
            MAP_ADD_OR_UPDATE_NAV_AVATAR,
            MAP_REMOVE_NAV_AVATAR,
            MAP_GET_CENTER_POSITION,
            MAP_LINES_ROUTE,
            MAP_CLEAR_ROUTE,
            MAP_CLEAR_LINE,
            MAP_SNAPSHOT,
            MAP_UPDATE_POSITIONS,
            MAP_ADD_PLAIN_LINE,
            MAP_ADD_PIN_MARKER,
            MAP_DEST_DRAW_DAY_LINE,
            MAP_DEST_DRAW_DAY_CLEAR_LINE
        )
    }

    /**
     * Runs when the layer is attached: applies the stored custom style if present, allows
     * rotation, blocks tilt and hides the scale bar. Every call goes through mapController?, so
     * nothing happens while there is no controller.
     */
    override fun layerDidAdd() {
        mapController?.let { customMapStyle(it.mContext, it.map) }
        mapController?.map?.uiSettings?.setRotateGesturesEnabled(true)
        mapController?.map?.uiSettings?.setTiltGesturesEnabled(false)
        mapController?.map?.uiSettings?.isScaleControlsEnabled = false
        mapController?.map?.setOnMyLocationChangeListener {

        }
    }

    /**
     * Returns true only for snapshot, which keeps result and answers it later. Every other
     * command, and any failed cast or handler error, ends by returning false. Exceptions are
     * printed, not rethrown, so a bad argument map only skips that one command.
     */
    override fun layerCalled(cmd: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        try {
            if (MAP_SNAPSHOT == cmd) {
                // The quality comes from the Flutter codec as a Double; a missing key or an
                // integer value throws here and is caught below.
                val quality = (arguments as Map<*, *>)["compressionQuality"] as Double
                snapshot(quality, result)
                return true
            }

            when (cmd) {
                MAP_ADD_POSITIONS -> drawPositions(arguments as Map<*, *>)
                MAP_ADD_LINES -> drawLine(arguments as Map<*, *>)
                MAP_ZOOM_IN -> {
                    val id = (arguments as Map<*, *>)["id"] as String
                    zoomIn(id)
                }
                MAP_ADD_OR_UPDATE_AVATAR -> addAvatar(arguments as Map<*, *>)
                MAP_REMOVE_AVATAR -> {
                    val id = (arguments as Map<*, *>)["id"] as String
                    removeAvatar(id)
                }
                MAP_ADD_OR_UPDATE_NAV_AVATAR -> addNavAvatar(arguments as Map<*, *>)
                MAP_REMOVE_NAV_AVATAR -> {
                    val id = (arguments as Map<*, *>)["id"] as String
                    removeNavAvatar(id)
                }
                MAP_GET_CENTER_POSITION -> getCenterPosition(arguments as Map<*, *>)
                MAP_LINES_ROUTE -> addTrafficMarker(arguments as Map<*, *>)
                MAP_CLEAR_LINE -> removeLines()
                MAP_CLEAR_ROUTE -> clearTrafficMarker()
                MAP_UPDATE_POSITIONS -> updatePositionInfo(arguments as Map<*, *>)
                MAP_ADD_PLAIN_LINE -> drawPlainLine(arguments as Map<*, *>)
                MAP_ADD_PIN_MARKER -> addPinMarker(arguments as Map<*, *>)

                //行程相关
                MAP_DEST_DRAW_DAY_LINE -> drawDayLines(arguments as Map<*, *>)
                MAP_DEST_DRAW_DAY_CLEAR_LINE -> clearDayLines()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Each marker this layer handles must carry a Bundle whose "tag" string names its kind and
        // id, such as "PosMaker_top:42".
        var tag = (marker.getObject() as Bundle).getString("tag")
        tag?.apply {
            // These are separate ifs, not else-ifs, so a tag that contains more than one of the
            // substrings runs every matching handler.
            if (contains("PosMaker")) {
                posClick(this)
            }
            if (contains("avatar")) {
                avatarClick(this)
            }
            if (contains("traffic"))
                trafficClick(this)
            if (contains("DayRouteMarker"))
                // The day-route marker interprets its own tags and reports back through the
                // callback, which passes the action and data to Flutter unchanged.
                dayMarker?.onMarkerClick(this) { action: String, data: Any ->
                    callFlutter(action, data)
                }
        }
        return false
    }

    override fun layerWillRemove() {

    }

    /**
     * Builds a bordered line from "position" points. Width defaults to 10, type to 0, and both
     * colors to -1 through parseColor. With fewer than two points nothing is drawn, and any
     * existing line with the same id stays on the map.
     */
    private fun drawLine(arguments: Map<*, *>) {
        val conf = LineBean()
        conf.lineWidth = arguments["width"] as Int? ?: 10
        conf.lineColor = parseColor(arguments, "lineColor")
        conf.borderColor = parseColor(arguments, "borderColor")
        conf.type = arguments["type"] as Int? ?: 0
        // Read before the points are checked, so a missing id throws even when the line would not
        // be drawn.
        val tag = arguments["id"] as String

        val data = ArrayList<CFMapLocation>()
        (arguments["position"] as? List<Map<*, *>>)?.apply {
            for (item in this) {
                data.add(CFMapLocation.location(item["lat"] as Double, item["lng"] as Double))
            }
            if (data.size > 1) {
                //排序
                data.sort()
                conf.data = data

                mapController?.apply {
                    // The old line for this id is taken off the map before the new one is added,
                    // so each id shows at most one line.
                    if (null != mLineMakerMap[tag]) {
                        mLineMakerMap[tag]!!.remove()
                        mLineMakerMap.remove(tag)
                    }

                    val linemarker = LineMarker(this.mContext, conf)
                    updateMarker(linemarker)
                    mLineMakerMap[tag] = linemarker
                }
            }
        }
    }

    private fun log(log: String) {
        Log.d("DestLayer", log)
    }

    /**
     * Draws the single plain, borderless line held in mPlainLines. The old line is removed as soon
     * as a "position" list arrives, so a list with fewer than two points clears the plain line and
     * draws nothing.
     */
    private fun drawPlainLine(arguments: Map<*, *>) {
        val conf = LineBean()
        conf.lineWidth = arguments["width"] as Int? ?: 10
        // The color is read only as a Long and narrowed to Int. A missing value gives -1.
        conf.lineColor = (arguments["lineColor"] as Long?)?.toInt() ?: -1
        val data = ArrayList<CFMapLocation>()
        (arguments["position"] as? List<Map<*, *>>)?.apply {
            mPlainLines?.remove()
            for (item in this) {
                data.add(CFMapLocation.location(item["lat"] as Double, item["lng"] as Double))
            }
            if (data.size > 1) {
                //排序
                data.sort()
                conf.data = data

                mapController?.apply {
                    mPlainLines = LineMarker(mContext, conf, false)
                    updateMarker(mPlainLines!!)
                }
            }
        }
    }

    private var mPlainLines: LineMarker? = null
    private var mPinMarker: PinMarker? = null
    /**
     * Replaces all position labels at once. Every item is parsed first, and the old markers are
     * cleared only afterwards. A missing required field such as "id", "content" or "width" throws
     * before anything is removed, so the current labels stay. An absent "position" list parses to
     * nothing and clears all labels.
     */
    private fun drawPositions(arguments: Map<*, *>) {
        val positions = ArrayList<MapLocationBean>()
        (arguments["position"] as? List<Map<*, *>>)?.apply {
            for (item in this) {
                val position = CFMapLocation.location(item["lat"] as Double, item["lng"] as Double)
                val pos = MapLocationBean(
                    position,
                    item["id"] as String,
                    item["content"] as String,
                    item["labelColor"] as Long,
                    item["width"] as Int
                )
                pos.info = item["info"] as String
                pos.textSize = item["textSize"] as Int
                // zIndex is optional and defaults to 0; info and textSize are required and throw
                // if absent.
                pos.zIndex = item["zIndex"] as Int? ?: 0
                val extra = item["extra"] as Map<*, *>?
                if (extra != null) {
                    // An "extra" map gives the label a top info block; its image defaults to an
                    // empty string and show defaults to false.
                    val topInfo = PositionTopInfo()
                    topInfo.image = extra["image"] as String? ?: ""
                    topInfo.show = extra["show"] as Boolean? ?: false
                    pos.topInfo = topInfo
                }
                positions.add(pos)
            }
        }

        mapController?.apply {
            //清楚之前的数据
            for (entry in posMakers) {
                entry.value.remove()
            }
            posMakers.clear()

            for (position in positions) {
                val posMarker = PositionMarker(this.mContext, position)
                // The marker draws itself through this layer; the map entry lets later
                // updatePositionInfo and zoomIn calls find it by id.
                posMarker.updateMarker(this@DestLayer)
                posMakers[position.id] = posMarker
            }
        }
    }

    /**
     * Keeps at most one pin. A missing lat or lng becomes NaN, and the call returns before the
     * current pin is touched.
     */
    private fun addPinMarker(arguments: Map<*, *>) {
        val lat = arguments["lat"] as Double? ?: Double.NaN
        val lng = arguments["lng"] as Double? ?: Double.NaN
        if (lat.isNaN() || lng.isNaN()) return

        // The old pin is removed even when there is no controller to draw the new one, which
        // leaves no pin at all.
        mPinMarker?.remove()

        mapController?.apply {
            mPinMarker = PinMarker(this.mContext, CFMapLocation.location(lat, lng))
            updateMarker(mPinMarker!!)
        }
    }

    /**
     * Changes the top info of one existing label. An empty or unknown id does nothing. A missing
     * "extra" passes null to showTopInfo.
     */
    private fun updatePositionInfo(arguments: Map<*, *>) {
        val id = arguments["id"] as String? ?: ""
        if (id.isNotEmpty()) {
            val pos = posMakers[id]
            if (null != pos) {
                val data = arguments["extra"] as Map<*, *>?
                mapController?.apply {
                    if (null != data) {
                        val topInfo = PositionTopInfo()
                        topInfo.image = data["image"] as String? ?: ""
                        topInfo.show = data["show"] as Boolean? ?: false
                        pos.showTopInfo(this.mContext, this@DestLayer, topInfo)
                    } else {
                        pos.showTopInfo(this.mContext, this@DestLayer, null)
                    }
                }
            }
        }
    }


    /**
     * Enlarges the label with the given id and shrinks all the others; an id with no label shrinks
     * all of them.
     */
    private fun zoomIn(id: String) {
        for (entry in posMakers) {
            if (entry.key == id) {
                entry.value.zoomIn()
            } else {
                entry.value.zoomOut()
            }
        }
    }

    /**
     * Adds or updates one avatar. If an avatar with this id is at the same location, it is updated
     * in place. If the location differs, it is removed and drawn again at the new place. bgColor
     * must arrive as a Long.
     */
    private fun addAvatar(arguments: Map<*, *>) {
        val id = arguments["id"] as String
        mapController?.apply {
            val coordinate =
                CFMapLocation.location(arguments["lat"] as Double, arguments["lng"] as Double)
            val character = MapAvatarBean(
                id,
                coordinate,
                arguments["name"] as String,
                arguments["image"] as String,
                (arguments["bgColor"] as Long).toInt(),
                arguments["content"] as String
            )
            if (avatarMakers[id] != null) {
                //如果两次获取到的位置相同，则不更新位置

                if (avatarMakers[id]!!.data.isSameLocation(character)) {
                    avatarMakers[id]!!.update(character)
                    // Leaves only the apply block, so the in-place update does not go on to create
                    // a second marker.
                    return@apply
                } else {
                    avatarMakers[id]!!.remove()
                    avatarMakers.remove(id)
                }
            }
            val avatar = AvatarMarker(mContext, character)
            updateMarker(avatar)
            avatarMakers[id] = avatar
        }
    }

    /**
     * An unknown id is a no-op; the marker is taken off the map before its entry is dropped.
     */
    private fun removeAvatar(id: String) {
        val character = avatarMakers[id];
        character?.remove()
        if (avatarMakers.containsKey(id)) avatarMakers.remove(id)
    }

    /**
     * Catches its own exceptions, so a missing or mistyped field is printed here and never reaches
     * layerCalled. The degree arrives as a Double and is stored as a Float.
     */
    private fun addNavAvatar(arguments: Map<*, *>) {
        try {
            val id = arguments["id"] as String
            mapController?.apply {
                val coordinate =
                    CFMapLocation.location(arguments["lat"] as Double, arguments["lng"] as Double)
                val character = MapNavAvatarBean(coordinate)
                character.id = id
                character.image = arguments["image"] as String
                character.degree = (arguments["degree"] as Double).toFloat()

                if (navAvatarMakers[id] != null) {

                    // The location is pushed only when isSameLocation returns false (it is true for
                    // the same place), and is then the place the next update is compared with.
                    // update(character) runs for every existing id either way.
                    if (!navAvatarMakers[id]!!.data.isSameLocation(character)) {
                        //更新图标位置
                        navAvatarMakers[id]!!.updateLocation(character.location)
                        navAvatarMakers[id]!!.data = character
                    }

                    //更新图标样式
                    navAvatarMakers[id]!!.update(character)
                } else {
                    val avatar = NaviAvatarMarker(mContext, character)
                    // A new navigation avatar adds itself through this layer instead of going
                    // through updateMarker.
                    avatar.updateOrAddMarker(this@DestLayer)
                    navAvatarMakers[id] = avatar
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun removeNavAvatar(id: String) {
        val character = navAvatarMakers[id]
        character?.remove()
        if (navAvatarMakers.containsKey(id)) navAvatarMakers.remove(id)
    }

    /**
     * Moves the camera toward lat and lng. If forceZoom is true, it animates to the point and the
     * zoom together. If not, it checks the current distance to the target. For example, with a
     * target 50 m from the current center, at zoom 12 and a requested 15, it only zooms to 15.
     * With a target 500 m away, it pans and keeps the current zoom.
     */
    private fun getCenterPosition(arguments: Map<*, *>) {
        val lat = arguments["lat"] as Double
        val lng = arguments["lng"] as Double
        // Zoom arrives as an Int from Flutter and is widened to the Float the camera API takes.
        val zoom = (arguments["zoom"] as Int).toFloat()
        val isForce = arguments["forceZoom"] as Boolean

        val position = this.mapController?.map?.cameraPosition

        if (isForce) {
            this.mapController?.map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng),
                    zoom
                )
            )
        } else {
            val target = LatLng(lat, lng)
            if (null != position) {
                // AMapUtils gives the straight-line distance in meters, so 100 here means 100 m.
                val distance = AMapUtils.calculateLineDistance(position.target, target)
                if (distance < 100) {
                    if (position.zoom != zoom) {
                        this.mapController?.map?.animateCamera(CameraUpdateFactory.zoomTo(zoom))
                    }
                } else {
                    this.mapController?.map?.animateCamera(CameraUpdateFactory.newLatLng(target))
                }
            } else {
                this.mapController?.map?.animateCamera(CameraUpdateFactory.newLatLng(target))
            }
        }
    }

    /**
     * Adds traffic markers from "position". A value that is not a list adds nothing. Each item
     * replaces only the marker with its own id, and markers whose ids are absent from this call
     * stay on the map.
     */
    private fun addTrafficMarker(arguments: Map<*, *>) {
        val traffic = ArrayList<TrafficBean>()
        when (val positions = arguments["position"]) {
            is List<*> -> {
                for (item in positions) {
                    var info = item as Map<*, *>
                    val t = TrafficBean(
                        info["id"] as String,
                        CFMapLocation.location(info["lat"] as Double, info["lng"] as Double)
                    )
                    t.type = info["type"] as Int
                    t.content = info["content"] as String? ?: ""
                    // The codec sends small integers as Int and larger ones such as opaque ARGB
                    // colors as Long, so both are accepted. A color of any other type is ignored.
                    if (info["color"] != null) {
                        if (info["color"] is Int) {
                            t.color = info["color"] as Int
                        } else if (info["color"] is Long) {
                            t.color = (info["color"] as Long).toInt()
                        }
                    }
                    traffic.add(t)
                }
            }
        }
        for (item in traffic) {

            //已存在的线路会被删除
            if (trafficMakers[item.id] != null) {
                trafficMakers[item.id]!!.remove()
                trafficMakers.remove(item.id)
            }

            mapController?.apply {
                val trafficMarker = TrafficMarker(mContext, item)
                updateMarker(trafficMarker)
                trafficMakers[item.id] = trafficMarker
            }
        }
    }

    /**
     * Removes each marker from the map and deletes its entry through the iterator. Removing from
     * the map while looping would throw ConcurrentModificationException.
     */
    private fun clearTrafficMarker() {
        val iterator = trafficMakers.entries.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            item.value.remove()
            iterator.remove()
        }
    }

    /**
     * 移除所有自定义线
     */
    private fun removeLines() {
        // Same iterator pattern as clearTrafficMarker. Only bordered lines from drawLine are
        // cleared; the plain line and pin are kept.
        val iterator = mLineMakerMap.entries.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            item.value.remove()
            iterator.remove()
        }
    }

    /**
     * 通知，Flutter自定义marker点击事件
     */
    private fun callFlutter(action: String, data: Any?) {
        // Flutter gets a two-key map, for example {action: "dot:click", data: "42"}.
        val res = mapOf("action" to action, "data" to data)
        mapController?.notifyClickMarker(res)
    }

    /**
     * 点击自定义position
     */
    private fun posClick(tag: String) {
        // Splits the tag on colons. "PosMaker_top:42" sends topInfo:click with "42". Any other
        // PosMaker tag, such as "PosMaker:42", sends dot:click with "42". A tag with no colon
        // sends nothing.
        val tagIds = tag.split(":")
        if (tagIds.size > 1) {
            try {
                if (tagIds[0] == "PosMaker_top") {
                    callFlutter("topInfo:click", tagIds[1])
                } else {
                    callFlutter("dot:click", tagIds[1])
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun trafficClick(tag: String) {
        val tagIds = tag.split(":")
        if (tagIds.size > 1) {
            // Sends the stored bean's id rather than the tag text, and only if a traffic marker
            // with that key still exists.
            trafficMakers[tagIds[1]]?.let {
                callFlutter("traffic:click", it.data.id)
            }
        }
    }

    private fun avatarClick(tag: String) {
        val tagIds = tag.split(":")
        if (tagIds.size > 1) {
            avatarMakers[tagIds[1]]?.apply {
                val id = this.data.id
                callFlutter("avatar:click", id)
            }
        }
    }

    /**
     * Only the two-argument callback writes the image, and result is answered only from there. The
     * file goes to cacheDir/snapshot and is named from the current time in seconds. Two snapshots
     * in the same second reuse and overwrite one file.
     */
    private fun snapshot(quality: Double, result: MethodChannel.Result) {
        val map = mapController?.map
        if (map != null) {
            map.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(bitmap: Bitmap) {
                }

                override fun onMapScreenShot(bitmap: Bitmap, i: Int) {
                    val sdf: DateFormat = SimpleDateFormat("yyyyMMddHHmmss")

                    val fileName: String
                    var path: String
                    var fos: FileOutputStream? = null

                    try {
                        val context = AppContextHolder.appContext()!!
                        path = context.cacheDir.absolutePath + File.separator + "snapshot"
                        val file: File = File(path)
                        if (!file.exists()) {
                            file.mkdirs()
                        }
                        fileName = "test_" + sdf.format(Date()) + ".png"
                        if (AppContextHolder.appContext() == null) throw RuntimeException("context is null")
                        val cacheFile: File = File(file, fileName)
                        if (!cacheFile.exists()) {
                            cacheFile.createNewFile()
                        }
                        fos = FileOutputStream(cacheFile)

                        // The PNG is written at quality 100.
                        val b = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        try {
                            fos.flush()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        try {
                            fos.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        val sb = StringBuffer()
                        if (b) {
                            sb.append("截屏成功 ")
                        } else {
                            sb.append("截屏失败 ")
                        }
                        // A non-zero i marks a fully rendered map; per the message strings, a zero
                        // value means the image may still show the loading grid.
                        if (i != 0) {
                            sb.append("地图渲染完成，截屏无网格")
                        } else {
                            sb.append("地图未渲染完成，截屏有网格")
                        }
                        // Flutter gets the absolute file path, even when compress returned false.
                        result.success(cacheFile.getAbsolutePath())
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        // If the file cannot be opened, Flutter gets an empty map instead of a
                        // path.
                        result.success(mapOf<String, Any>())
                    }
                }

            })
        }
    }

    /**
     * 加载自定义地图样式
     */
    private fun customMapStyle(context: Context?, map: AMap) {
        // Looks for style.data and style_extra.data in the map folder of the app's external files
        // directory. The custom style is turned on only when both files exist.
        val path: File? = context!!.getExternalFilesDir(null)
        val styleExtra = File("${path?.path}/map", "style_extra.data")
        val styleData = File("${path?.path}/map", "style.data")
        log("styleExtra:" + styleExtra.path)
        log("styleData:" + styleData.path)
        if (styleExtra.exists() && styleData.exists()) {
            log("应用私有缓存目录路径:styleData-> ${styleExtra.getAbsolutePath()}")
            log("应用私有缓存目录路径:styleExtra-> ${styleData.getAbsolutePath()}")
            map.setCustomMapStyle(
                CustomMapStyleOptions()
                    .setEnable(true)
                    .setStyleDataPath(styleData.path)
                    .setStyleExtraPath(styleExtra.path)
            )
        }
    }

    /**
     * Removes the previous day-route set before reading the new one. Items that are not maps are
     * skipped. If no day parses, the old lines are still cleared and nothing new is drawn.
     */
    private fun drawDayLines(arguments: Map<*, *>) {
        dayMarker?.remove()
        val data = ArrayList<DayRouteBean>()
        (arguments["days"] as? List<*>)?.apply {
            for (item in this) {
                if (item is Map<*, *>) {
                    data.add(parseFromMap(item))
                }
            }
        }

        if (data.isNotEmpty()) {
            mapController?.let {
                dayMarker = DayRouteMarker(it.mContext, data)
                // The route marker builds its lines and markers through this layer.
                dayMarker?.buildMarker(this)
            }
        }
    }

    /**
     * The removed marker object stays in dayMarker, so onMarkerClick can still pass matching tags
     * to it.
     */
    private fun clearDayLines() {
        dayMarker?.remove()
    }

    /**
     * Returns the value as an Int whether the codec sent an Int or a Long, or defValue if it is
     * missing or of another type. For example, a Long 0xFF2196F3 (4280391411) narrows to
     * -14575885, the same ARGB bits as a signed Int.
     */
    fun parseColor(map: Map<*, *>, key: String, defValue: Int = -1): Int {
        if (map[key] != null) {
            if (map[key] is Long) return (map[key] as Long).toInt()
            if (map[key] is Int) return map[key] as Int
        }
        return defValue
    }


    /**
     * The command strings must match the names Flutter sends exactly; "map:move_center" and
     * "map:snapshot" lack the "dest" segment used by most of the others.
     */
    companion object {
        const val LAYER_KEY = "destination"

        //行程
        const val MAP_ADD_POSITIONS = "map:dest:add_positions"

        //添加线框
        const val MAP_ADD_LINES = "map:dest:add_lines"

        //添加简单的线
        const val MAP_ADD_PLAIN_LINE = "map:dest:add_plain_lines"

        // 添加线条
        const val MAP_LINES_ROUTE = "map:dest:add_line_route"

        const val MAP_UPDATE_POSITIONS = "map:dest:update_position"

        //点位置放大
        const val MAP_ZOOM_IN = "map:dest:zoom_in"

        const val MAP_GET_CENTER_POSITION = "map:move_center"

        //清除图上的线条
        const val MAP_CLEAR_ROUTE = "map:dest:clear_routes"

        //清除自定义的线条
        const val MAP_CLEAR_LINE = "map:dest:clear_line"

        //截屏
        const val MAP_SNAPSHOT = "map:snapshot"

        //添加或者区更新图标
        const val MAP_ADD_OR_UPDATE_AVATAR = "map:avatar:add_or_update"

        //移除图标
        const val MAP_REMOVE_AVATAR = "map:avatar:remove"

        //添加NavAvatar
        const val MAP_ADD_OR_UPDATE_NAV_AVATAR = "map:nav_avatar:add_or_update"

        //移除NavAvatar
        const val MAP_REMOVE_NAV_AVATAR = "map:nav_avatar:remove"

        //添加标记
        const val MAP_ADD_PIN_MARKER = "map:dest:add_pin_annotation"

        //行程专用
        const val MAP_DEST_DRAW_DAY_LINE = "map:dest_day_line"

        const val MAP_DEST_DRAW_DAY_CLEAR_LINE = "map:dest_day_clear_line"
    }
}
