// Stand-in for Flutter's Application base (io.flutter.app.FlutterApplication).
package io.flutter.app

import android.app.Application

/**
 * Flutter's FlutterApplication starts the FlutterLoader's initialization in onCreate; this one
 * adds nothing to Application.
 */
open class FlutterApplication : Application()
