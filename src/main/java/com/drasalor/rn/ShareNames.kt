/*
 * Screens and cleans shared input: only content URIs from another authority pass, display names
 * become safe file names, and subject and body merge into one text.
 */
package com.drasalor.rn

object ShareNames {
    // 500 MiB
    const val MAX_FILE_BYTES = 524288000L

    fun accepts(scheme: String?, authority: String?, ownAuthority: String): Boolean {
        // A null scheme fails the check, and URIs from ownAuthority are refused.
        return scheme == "content" && authority != ownAuthority
    }

    // Keeps only the last path segment, drops leading dots and control characters, and caps the length.
    fun fileName(display: String?, index: Int): String {
        // For example "../.env" becomes "env"; a null or all-dot name at index 0 becomes "file-1".
        return (display ?: "")
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .filter { !Character.isISOControl(it) }
            .trim()
            .trimStart('.')
            .take(200)
            .ifEmpty { "file-${index + 1}" }
    }

    fun text(subject: String?, body: String?): String {
        val parts = ArrayList<String>()
        if (subject != null) parts.add(subject)
        if (body != null) parts.add(body)
        // A subject equal to the body after trimming appears once; if both are blank, the result
        // is empty.
        return parts.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString("\n")
    }
}
