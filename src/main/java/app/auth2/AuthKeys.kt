/*
 * Names the local cache file and the key under which auth info is stored.
 */
package app.auth2

interface AuthKeys {

    //本地缓存的文件名称
    fun getStoreName(): String

    //本地缓存的key
    fun getAuthInfoKey(): String
}
