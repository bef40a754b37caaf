/*
 * Starts MainActivity through Robolectric with the given extras, as Android would. It exposes the
 * application, the activity controller, the activity and a Dart wrapper over the activity's
 * Flutter engine for tests to drive.
 */
package com.brimetor.chuqu

import android.app.ActivityThread
import android.content.Intent
import android.os.Bundle
import app.init.AppApplication
import host.Dart
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Launches MainActivity as Android does; [dart] is the Dart side of its engine. */
class LaunchedApp(extras: Bundle = Bundle()) {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtras(extras)).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * Built after setup() has run create, start and resume, so flutterEngine is read from a live
     * activity; the !! throws if it is still null.
     */
    val dart = Dart(activity.flutterEngine!!)

    /**
     * The next activity started from AppApplication.app, which Robolectric keeps from the first test
     * of a run: its starts go to that test's instrumentation.
     */
    fun nextStartedByApp(): Intent? = ReflectionHelpers.callInstanceMethod(
        shadowOf(ReflectionHelpers.getField<ActivityThread>(AppApplication.app.baseContext, "mMainThread").instrumentation),
        "getNextStartedActivity")
}
