/*
 * Login outcome sent back over the method channel as a map; success fills the credential fields,
 * and failure fills errorCode and msg.
 */
package app.auth

data class AuthState(
    val success: Boolean,
    val errorCode: Int = 0,
    val authCode: String? = null,
    val accessToken: String? = null,
    val openId: String? = null,
    val unionId: String? = null,
    val msg: String = "",
){
    /**
     * Keys mirror the property names, and null fields stay in the map as null entries, so the Dart
     * side sees every key.
     */
    fun toMap():Map<String,Any?> {
        return mapOf(
            "success" to success,
            "authCode" to authCode,
            "accessToken" to accessToken,
            "openId" to openId,
            "errorCode" to errorCode,
            "unionId" to unionId,
            "msg" to msg
        )
    }

    override fun toString(): String {
        return "AuthState(success=$success, errorCode=$errorCode, authCode=$authCode, accessToken=$accessToken, openId=$openId, unionId=$unionId, msg='$msg')"
    }

    companion object
}
