/*
 * Turns markdown text into a flat list of blocks, and turns a string of inline text into styled
 * spans. parseMarkdownBlocks walks the lines once and tests each line as a fence, blank, heading,
 * divider, quote, bullet or ordered item, in that order. Paragraph and quote lines gather in two
 * buffers, which the flush helpers turn into blocks. parseInlineMarkdown scans characters
 * recursively, emitting pending literal text before each code, emphasis or link span; each nested
 * span copies the enclosing style with one flag added. Malformed input is not rejected: unmatched
 * markers stay as text and an unclosed fence runs to the end.
 */
package app.zenlato

// A small markdown parser: block structure (headings, dividers, quotes, bullet and
// ordered lists, code fences, paragraphs) and inline runs (code, emphasis, links).

private val FENCE = Regex("""^\s{0,3}(`{3,}|~{3,})\s*([A-Za-z0-9_+#.-]{0,20})\s*$""")
private val HEADING = Regex("""^\s{0,3}(#{1,6})\s+(.*)$""")
/**
 * Matches three or more of one character among -, * and _, with spaces allowed between them, such
 * as "- - -" or "***".
 */
private val DIVIDER = Regex("""^\s{0,3}([-*_])(\s*\1){2,}\s*$""")
private val BULLET = Regex("""^(\s*)([-*+])\s+(.*)$""")
private val ORDERED = Regex("""^(\s*)(\d{1,3})[.)]\s+(.*)$""")
private val QUOTE = Regex("""^\s{0,3}>\s?(.*)$""")

fun parseMarkdownBlocks(source: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = StringBuilder()
    val quote = StringBuilder()
    // Normalizing CRLF and lone CR means no line ends in a stray carriage return; an empty source
    // splits into one empty line, which yields no blocks.
    val lines = source.replace("\r\n", "\n").replace('\r', '\n').split("\n")
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val fence = FENCE.matchEntire(line)
        if (fence != null) {
            flush(paragraph, blocks, quote)
            val marker = fence.groupValues[1]
            val language = fence.groupValues[2].ifBlank { null }
            val code = StringBuilder()
            var closed = false
            index++
            while (index < lines.size) {
                val candidate = lines[index]
                // A closing line, once trimmed, must consist only of the opening fence character,
                // at least three of them; inside a ``` fence a ~~~ line is kept as code.
                if (candidate.trimStart().startsWith(marker.take(3)) &&
                    candidate.trim().all { it == marker[0] }
                ) {
                    closed = true
                    index++
                    break
                }
                // Code lines are joined without a trailing newline and kept untrimmed, so
                // indentation and blank lines survive.
                if (code.isNotEmpty()) code.append('\n')
                code.append(candidate)
                index++
            }
            // If the input ends before a closing line, closed stays false and the block holds
            // everything up to the end.
            blocks += MarkdownCodeBlock(language, code.toString(), closed)
            continue
        }
        // The index advances only here for ordinary lines, because the fence branch consumes
        // several lines and moves the index itself.
        index++
        if (line.isBlank()) {
            flush(paragraph, blocks, quote)
            continue
        }
        val heading = HEADING.matchEntire(line)
        if (heading != null) {
            flush(paragraph, blocks, quote)
            blocks += MarkdownHeading(heading.groupValues[1].length, heading.groupValues[2].trim())
            continue
        }
        // Dividers are tested before bullets, so "- - -" or "* * *" becomes a divider rather than
        // a list item with text "- -".
        if (DIVIDER.matchEntire(line) != null) {
            flush(paragraph, blocks, quote)
            blocks += MarkdownDivider
            continue
        }
        val quoted = QUOTE.matchEntire(line)
        if (quoted != null) {
            // Only the paragraph is flushed, so consecutive quote lines build one quote joined by
            // newlines; a ">> x" line stores "> x" as text.
            flushParagraph(paragraph, blocks)
            if (quote.isNotEmpty()) quote.append('\n')
            quote.append(quoted.groupValues[1])
            continue
        }
        val bullet = BULLET.matchEntire(line)
        if (bullet != null) {
            flush(paragraph, blocks, quote)
            // The nesting level is the leading whitespace length halved: four spaces give 1, three
            // give 1, and a single tab gives 0.
            blocks += MarkdownListItem("•", bullet.groupValues[3], bullet.groupValues[1].length / 2)
            continue
        }
        val ordered = ORDERED.matchEntire(line)
        if (ordered != null) {
            flush(paragraph, blocks, quote)
            // The written number is kept but always ends in a dot, so "3) x" gets marker "3.";
            // numbers of four or more digits fall through to prose.
            blocks += MarkdownListItem(
                ordered.groupValues[2] + ".",
                ordered.groupValues[3],
                ordered.groupValues[1].length / 2
            )
            continue
        }
        // Plain prose: flush a pending quote (the quote ended) but keep accumulating
        // the paragraph, so a wrapped sentence stays one paragraph.
        flushQuote(quote, blocks)
        if (paragraph.isNotEmpty()) paragraph.append('\n')
        paragraph.append(line.trim())
    }
    flush(paragraph, blocks, quote)
    return blocks
}

private fun flushParagraph(paragraph: StringBuilder, blocks: MutableList<MarkdownBlock>) {
    if (paragraph.isNotEmpty()) {
        blocks += MarkdownParagraph(paragraph.toString())
        paragraph.setLength(0)
    }
}

private fun flushQuote(quote: StringBuilder, blocks: MutableList<MarkdownBlock>) {
    if (quote.isNotEmpty()) {
        blocks += MarkdownQuote(quote.toString())
        quote.setLength(0)
    }
}

/**
 * At most one buffer is non-empty at a time, because quote lines flush the paragraph and prose
 * lines flush the quote; the call order here therefore never reorders output.
 */
private fun flush(paragraph: StringBuilder, blocks: MutableList<MarkdownBlock>, quote: StringBuilder) {
    flushParagraph(paragraph, blocks)
    flushQuote(quote, blocks)
}

// MARK: - Inline runs

fun parseInlineMarkdown(source: String): List<MarkdownSpan> {
    val spans = mutableListOf<MarkdownSpan>()
    // Recursion starts from an unstyled span, and the filter drops any span whose text is empty.
    parseInlineInto(source, MarkdownSpan(""), 0, spans)
    return spans.filter { it.text.isNotEmpty() }
}

private fun parseInlineInto(
    source: String,
    style: MarkdownSpan,
    depth: Int,
    output: MutableList<MarkdownSpan>
) {
    // Plain characters collect here and become one span only when a construct starts or the input
    // ends.
    val literal = StringBuilder()
    var index = 0
    while (index < source.length) {
        val character = source[index]
        // \( \[ \* — backslash escapes before punctuation are stripped; a backslash
        // before an ordinary letter or digit is kept.
        if (character == '\\' &&
            index + 1 < source.length &&
            !source[index + 1].isLetterOrDigit()
        ) {
            // The escaped character skips all marker checks, so it can never open code, emphasis
            // or a link.
            literal.append(source[index + 1])
            index += 2
            continue
        }
        if (character == '`') {
            // The closer is the next occurrence of the same number of backticks, and the text
            // between is kept verbatim; without a closer, one backtick becomes text and scanning
            // resumes at the next character.
            val ticks = countRunFrom(source, index, '`')
            val marker = "`".repeat(ticks)
            val close = source.indexOf(marker, index + ticks)
            if (close > index) {
                flushLiteral(literal, output, style)
                output += style.copy(text = source.substring(index + ticks, close), code = true)
                index = close + ticks
                continue
            }
        }
        // Past six nested emphasis or link levels, markers stay as text; code spans and escapes
        // still apply.
        if (depth < 6) {
            val emphasis = matchEmphasis(source, index)
            if (emphasis != null) {
                flushLiteral(literal, output, style)
                val inner = source.substring(index + emphasis.marker.length, emphasis.end)
                val next = when (emphasis.kind) {
                    EmphasisKind.BOLD -> style.copy(bold = true)
                    EmphasisKind.ITALIC -> style.copy(italic = true)
                    EmphasisKind.STRIKE -> style.copy(strike = true)
                }
                // Styles accumulate through recursion: "**a *b* c**" gives "a " bold, "b" bold and
                // italic, and " c" bold.
                parseInlineInto(inner, next, depth + 1, output)
                index = emphasis.end + emphasis.marker.length
                continue
            }
            if (character == '[') {
                val link = matchLink(source, index)
                if (link != null) {
                    flushLiteral(literal, output, style)
                    // A link reads as its label, followed by its web target when there is one.
                    parseInlineInto(link.label, style, depth + 1, output)
                    // The target span takes the surrounding style unchanged and its text is never
                    // scanned for markup.
                    if (link.target.isNotEmpty()) {
                        output += style.copy(text = " (${link.target})")
                    }
                    index = link.end
                    continue
                }
            }
        }
        literal.append(character)
        index++
    }
    flushLiteral(literal, output, style)
}

private fun flushLiteral(
    literal: StringBuilder,
    output: MutableList<MarkdownSpan>,
    style: MarkdownSpan
) {
    if (literal.isEmpty()) return
    output += style.copy(text = literal.toString())
    literal.setLength(0)
}

private fun matchEmphasis(source: String, index: Int): EmphasisMatch? {
    // Longer markers are tried first, so a doubled marker counts as one delimiter; "***" yields
    // bold only, and a marker with no valid closer falls back to the next shorter one.
    val markers = listOf(
        "***" to EmphasisKind.BOLD,
        "**" to EmphasisKind.BOLD,
        "__" to EmphasisKind.BOLD,
        "~~" to EmphasisKind.STRIKE,
        "*" to EmphasisKind.ITALIC,
        "_" to EmphasisKind.ITALIC
    )
    for ((marker, kind) in markers) {
        if (!source.startsWith(marker, index)) continue
        // snake_case must not read as italics: underscores need a non-word boundary.
        if (marker == "_" || marker == "__") {
            val before = source.getOrNull(index - 1)
            if (before != null && before.isLetterOrDigit()) continue
        }
        val contentStart = index + marker.length
        // The opener must precede a non-space and the closer follow one, and only the first later
        // occurrence counts: in "*a * b*" that occurrence follows a space, so everything stays
        // text.
        if (contentStart >= source.length || source[contentStart].isWhitespace()) continue
        val end = source.indexOf(marker, contentStart)
        if (end <= contentStart) continue
        if (source[end - 1].isWhitespace()) continue
        // In "_x_y" the closing underscore is followed by a letter, so no italics start there.
        if (marker == "_" || marker == "__") {
            val after = source.getOrNull(end + marker.length)
            if (after != null && after.isLetterOrDigit()) continue
        }
        return EmphasisMatch(kind, marker, end)
    }
    return null
}

private fun matchLink(source: String, index: Int): LinkMatch? {
    // The label runs to the first ']' after '[', so it cannot contain ']', and '(' must follow
    // that bracket directly.
    val labelEnd = source.indexOf(']', index + 1)
    if (labelEnd < 0 || labelEnd + 1 >= source.length || source[labelEnd + 1] != '(') return null
    // Parentheses are balanced by depth, so "[a](x(y)z)" yields target "x(y)z"; an unclosed target
    // returns null and the '[' stays text.
    var depth = 1
    var cursor = labelEnd + 2
    var targetEnd = -1
    while (cursor < source.length) {
        when (source[cursor]) {
            '(' -> depth++
            ')' -> {
                depth--
                if (depth == 0) {
                    targetEnd = cursor
                    break
                }
            }
        }
        cursor++
    }
    if (targetEnd < 0) return null
    val label = source.substring(index + 1, labelEnd)
    val rawTarget = source.substring(labelEnd + 2, targetEnd).trim()
    // A target is kept only for http or https URLs that differ from the label; a 150-character URL
    // becomes its first 120 characters plus an ellipsis.
    val target = if (rawTarget != label &&
        (rawTarget.startsWith("http://") || rawTarget.startsWith("https://"))
    ) {
        if (rawTarget.length > 120) rawTarget.take(120) + "…" else rawTarget
    } else {
        ""
    }
    return LinkMatch(label, target, targetEnd + 1)
}

/**
 * Returns 0 when index is at or past the end or the character there differs.
 */
private fun countRunFrom(source: String, index: Int, character: Char): Int {
    var count = 0
    while (index + count < source.length && source[index + count] == character) count++
    return count
}
