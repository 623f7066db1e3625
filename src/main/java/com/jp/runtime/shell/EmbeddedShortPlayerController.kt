package com.jp.runtime.shell

fun resolveShortVideoScale(
    hostWidth: Float,
    hostHeight: Float,
    videoWidth: Int,
    videoHeight: Int,
    pixelWidthHeightRatio: Float = 1f,
    cover: Boolean
): ShortVideoScale? {
    // Returns null when any host or video dimension is not positive.
    if (hostWidth <= 0f || hostHeight <= 0f || videoWidth <= 0 || videoHeight <= 0) return null
    val pixelRatio = if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) {
        pixelWidthHeightRatio
    } else {
        1f
    }
    val hostAspect = hostWidth / hostHeight
    // For example, a 1920×1080 video with ratio 1 gives 1.78, and a 1080×1920 host gives 0.5625.
    val videoAspect = videoWidth * pixelRatio / videoHeight
    // With those numbers, cover gives (1, 0.316) and the non-cover branch gives (3.16, 1).
    return if (cover) {
        if (videoAspect > hostAspect) {
            ShortVideoScale(1f, hostAspect / videoAspect)
        } else {
            ShortVideoScale(videoAspect / hostAspect, 1f)
        }
    } else {
        if (videoAspect > hostAspect) {
            ShortVideoScale(videoAspect / hostAspect, 1f)
        } else {
            ShortVideoScale(1f, hostAspect / videoAspect)
        }
    }
}

fun shortVideoOrientation(
    videoWidth: Int,
    videoHeight: Int,
    pixelWidthHeightRatio: Float = 1f
): String = if (videoWidth <= 0 || videoHeight <= 0) {
    "unknown"
} else {
    val pixelRatio = if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) {
        pixelWidthHeightRatio
    } else {
        1f
    }
    // A square video counts as portrait. An anamorphic 1440×1080 video at ratio 1.333 gives 1920 >
    // 1080, so it is landscape.
    if (videoWidth * pixelRatio > videoHeight) "landscape" else "portrait"
}
