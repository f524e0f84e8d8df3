package com.altatix.codereview.draft.progress

/**
 * Watches a streamed JSON object and reports its top-level field values as they complete. A field holding a
 * scalar, a string or a nested object is reported once as a whole; a field holding an array reports each of
 * its object elements as that element closes. Values are captured by character position rather than
 * re-encoded, so escapes pass through verbatim. The root object's own braces are depth-tracked but never
 * reported.
 *
 * State lives in fields rather than locals because the input arrives in chunks: a value can straddle chunk
 * boundaries, so the parser must resume mid-field on the next chunk. What survives between chunks is the
 * growing [text], the current value's start, and where the current string began.
 *
 * [onItem] is called with the field key (or the array's key) and the raw JSON of the value or array element.
 * [onPreamble] receives any characters that arrive before the opening `{` (e.g. text a model emits ahead of
 * the JSON).
 */
class JsonItems(
    private val onItem: (String, String) -> Unit,
    private val onPreamble: (String) -> Unit = {},
) {
    private val text = StringBuilder()
    private var root = false // saw the opening `{` yet
    private var closed = false // the root object already closed
    private var depth = 0 // 0 before the root opens; 1 in its fields; >1 inside a nested value
    private var inString = false
    private var escaped = false // the previous character inside the open string was a backslash
    private var stringStart = -1 // where the open string began in [text]; a key or a string value
    private var lastString: String? = null // most recent depth-1 string, pending its `:` to become a key

    private var key: String? = null // the open field's name
    private var expectingValue = false // the current field's value has not closed yet
    private var valueStart = -1 // where the current value began in [text]

    private var array: String? = null // the open array's field name
    private var elementStart = -1 // where the current array element began in [text]

    fun write(chunk: String) {
        for (ch in chunk) step(ch)
    }

    private fun step(ch: Char) {
        if (closed) return
        if (!root) {
            if (ch == '{') { root = true; depth = 1 } else onPreamble(ch.toString())
            return
        }
        // Append before branching so a value's end can read the inclusive range [valueStart, here].
        val at = text.length
        text.append(ch)

        if (inString) {
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> {
                    inString = false
                    if (depth == 1) {
                        val literal = text.substring(stringStart, at + 1)
                        if (expectingValue && valueStart == stringStart) {
                            key?.let { onItem(it, literal) } // the whole value is this one string
                            expectingValue = false
                        } else {
                            lastString = literal // becomes the key once its `:` arrives
                        }
                    }
                }
            }
            return
        }

        when (ch) {
            '"' -> {
                inString = true
                stringStart = at
                if (depth == 1 && expectingValue && valueStart < 0) valueStart = at
            }
            ':' if depth == 1 -> {
                key = lastString?.unquote()
                expectingValue = true
                valueStart = -1
            }
            ',' if depth == 1 -> {
                scalar(end = at) // flush pending scalar and drop the separator
                expectingValue = false
            }
            '[' -> {
                if (depth == 1 && expectingValue) {
                    array = key
                    expectingValue = false
                }
                depth++
            }
            ']' -> {
                depth--
                when {
                    depth == 0 -> { scalar(end = at); closed = true } // the root object's own close
                    depth == 1 -> array = null // an array's close
                }
            }
            '{' -> {
                // A `{` is either an element of the open array, or the value of the open key.
                if (depth == 1 && expectingValue && valueStart < 0) valueStart = at
                if (depth == 2 && array != null) elementStart = at
                depth++
            }
            '}' -> {
                depth--
                when {
                    depth == 0 -> { scalar(end = at); closed = true } // the root object's own close
                    depth == 2 && array != null -> {
                        // an array element just closed
                        if (elementStart >= 0) onItem(array!!, text.substring(elementStart, at + 1))
                        elementStart = -1
                    }
                    depth == 1 && expectingValue && valueStart >= 0 -> {
                        // the open key's nested-object value just closed
                        key?.let { onItem(it, text.substring(valueStart, at + 1)) }
                        expectingValue = false
                    }
                }
            }
            else -> if (depth == 1 && expectingValue && valueStart < 0 && !ch.isWhitespace()) valueStart = at
        }
    }

    /** Reports the scalar value that ends just before [end], if it is a plain field value. */
    private fun scalar(end: Int) {
        if (expectingValue && valueStart >= 0) {
            val value = text.substring(valueStart, end).trim()
            if (value.isNotEmpty() && !value.startsWith("\"")) {
                key?.let { onItem(it, value) }
            }
            expectingValue = false
        }
    }

    private fun String.unquote(): String = removeSurrounding("\"")
}
