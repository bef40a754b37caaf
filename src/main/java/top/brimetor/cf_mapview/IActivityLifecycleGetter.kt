/*
 * Supplies the host activity's lifecycle, or null when no activity is attached.
 */
package top.brimetor.cf_mapview

import androidx.lifecycle.Lifecycle

/**
 * activity 生命周期的对象获取器
 */
interface IActivityLifecycleGetter {

    val lifeCycle: Lifecycle?
}
