package app.zenlato.core.runner

import kotlin.text.Regex

/**
 * Matches a whole line such as "zenlato-runner 1.2.0 (abc)". The version has no spaces, and the
 * bracketed part has no parentheses or line breaks.
 */
private val installedVersionPattern = Regex(
    "^zenlato-runner ([^ ]+) \\(([^()\\r\\n]+)\\)$",
)

// Compares dot-separated prerelease identifiers; numeric identifiers sort before alphanumeric ones.
private fun comparePrerelease(left: String, right: String): Int {
    val leftIdentifiers = left.split('.')
    val rightIdentifiers = right.split('.')
    for (index in 0 until minOf(leftIdentifiers.size, rightIdentifiers.size)) {
        val leftValue = leftIdentifiers[index]
        val rightValue = rightIdentifiers[index]
        if (leftValue == rightValue) continue
        // An empty identifier counts as numeric, since all() is true on an empty string.
        val leftNumeric = leftValue.all(Char::isDigit)
        val rightNumeric = rightValue.all(Char::isDigit)
        return when {
            // Comparing length first orders digit strings numerically without parsing, so "10"
            // sorts after "9".
            leftNumeric && rightNumeric -> compareValuesByLengthThenLexically(leftValue, rightValue)
            leftNumeric -> -1
            rightNumeric -> 1
            else -> leftValue.compareTo(rightValue)
        }
    }
    // When all shared identifiers match, the longer list sorts later: "alpha" < "alpha.1".
    return leftIdentifiers.size.compareTo(rightIdentifiers.size)
}

private fun compareValuesByLengthThenLexically(left: String, right: String): Int =
    left.length.compareTo(right.length)
        .takeIf { it != 0 } ?: left.compareTo(right)
