package media.kind

/**
 * Declaration order fixes the ordinal values.
 */
enum class MediaKind {
    Image,  // 图片
    Video,  // 视频
    Audio   // 音频
}
