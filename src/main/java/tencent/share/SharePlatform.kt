/*
 * Names the two kinds of target a QQ share is sent with.
 */
package tencent.share

/**
 * Where a QQ share goes: QZone, or a QQ chat.
 */
enum class SharePlatform {
    QZone,
    QChat
}
