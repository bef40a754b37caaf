// Stand-in for the JPush SDK's alias callback (cn.jpush.android.api): see JPushInterface.
package cn.jpush.android.api

fun interface TagAliasCallback {
    fun gotResult(responseCode: Int, alias: String?, tags: Set<String>?)
}
