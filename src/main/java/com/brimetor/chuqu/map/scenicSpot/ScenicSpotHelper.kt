/*
 * Holds one shared typeface, loaded from the app's assets on first access to this object.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.graphics.Typeface
import app.init.AppApplication

object ScenicSpotHelper {
    val textTypeFace: Typeface = Typeface.createFromAsset(
        AppApplication.app.assets,
        "fonts/MyMedium.ttf"
    )
}
