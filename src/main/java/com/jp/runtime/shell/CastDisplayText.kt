/*
 * Turns optional display strings into usable text and joins a title and subtitle into one media
 * label.
 */
package com.jp.runtime.shell

internal object CastDisplayText {
    fun clean(text: String?): String? {
        val value = text?.trim().orEmpty()
        // Blank text and the literals null or undefined, in any case, count as absent.
        if (value.isEmpty() || value.equals("null", ignoreCase = true) ||
            value.equals("undefined", ignoreCase = true)
        ) return null
        return value
    }

    fun mediaTitle(
        title: String?,
        subtitle: String? = null,
        fallback: String = ""
    ): String {
        val cleanTitle = clean(title)
        val cleanSubtitle = clean(subtitle)
        val duplicatesTitle = cleanTitle != null &&
            cleanSubtitle != null &&
            (
                cleanSubtitle.equals(cleanTitle, ignoreCase = true) ||
                    cleanTitle.endsWith(" \u00b7 $cleanSubtitle", ignoreCase = true)
            )
        // Title "Song" with subtitle "Band" gives "Song · Band". Subtitle "song" matches the title
        // ignoring case, so only "Song" is returned. When both are absent, the fallback is
        // returned.
        return when {
            cleanTitle != null && cleanSubtitle != null && !duplicatesTitle ->
                "$cleanTitle \u00b7 $cleanSubtitle"
            cleanTitle != null -> cleanTitle
            cleanSubtitle != null -> cleanSubtitle
            else -> fallback
        }
    }
}
