/*
 * Two constants by which callers pick the share target.
 */
package app.wechat

/**
 * Where a WeChat share goes: a chat, or the timeline (moments).
 */
enum class SharePlatform {
    Wechat,
    WechatCircle
}
