/*
 * Ordinals are the wire codes: wechat is 0 and qq is 1, so reordering changes them.
 */
package app.auth

enum class Platform {
    wechat,
    qq
}
