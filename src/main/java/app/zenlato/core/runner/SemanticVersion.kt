/*
 * Parses version text with one anchored regex and orders versions numerically, field by field,
 * before looking at the prerelease.
 */
package app.zenlato.core.runner

/**
 * MAJOR.MINOR.PATCH with an optional prerelease and ignored build metadata, ordered by
 * semantic-version precedence: a prerelease sorts before its release.
 */
data class SemanticVersion(
    val major: Long,
    val minor: Long,
    val patch: Long,
    val prerelease: String?,
) : Comparable<SemanticVersion> {
    /**
     * Example: 1.0.0-rc.1 against 1.0.0 ties on all three numbers; the left has a prerelease and
     * the right has none, so the result is -1.
     */
    override fun compareTo(other: SemanticVersion): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }).takeIf { it != 0 }
            ?: when {
                prerelease == other.prerelease -> 0
                prerelease == null -> 1
                other.prerelease == null -> -1
                else -> comparePrerelease(prerelease, other.prerelease)
            }

    companion object {
        private val pattern = Regex(
            "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)" +
                "(?:-((?:0|[1-9]\\d*|\\d*[A-Za-z-][0-9A-Za-z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[A-Za-z-][0-9A-Za-z-]*))*))?" +
                "(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?$",
        )

        fun parse(text: String): SemanticVersion? {
            val match = pattern.matchEntire(text) ?: return null
            val (major, minor, patch) = match.destructured
            // Numbers too long for Long, such as 99999999999999999999.0.0, give null; group 4 is
            // empty when there is no prerelease, and build metadata is never captured, so 1.0.0+a
            // equals 1.0.0.
            return SemanticVersion(
                major.toLongOrNull() ?: return null,
                minor.toLongOrNull() ?: return null,
                patch.toLongOrNull() ?: return null,
                match.groupValues[4].ifEmpty { null },
            )
        }
    }
}
