/*
 * Share statuses, sent to Flutter by ordinal, so reordering changes codes.
 */
package app.share.tencent

enum class ShareErrorCode {
    ok,
    notInstall,
    paramsErr,
    notSupport,
    unKnow,
}
