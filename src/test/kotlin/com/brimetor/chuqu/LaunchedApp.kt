package com.brimetor.chuqu

import android.content.Intent
import android.os.Bundle
import host.Dart
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Launches MainActivity as Android does; [dart] is the Dart side of its engine. */
class LaunchedApp(extras: Bundle = Bundle()) {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtras(extras)).setup()
    val activity: MainActivity get() = controller.get()
    val dart = Dart(activity.flutterEngine!!)
}
