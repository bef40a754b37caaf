/*
 * Implements AuthKeys with fixed strings for the cache file name and auth info key.
 */
package app.auth2

class AuthKeysImpl : AuthKeys {
    override fun getStoreName(): String = "cflogin.store"

    override fun getAuthInfoKey(): String = "cfMidLoginAuthInfo"

}
