/*
 * Turns a JSON string into a CatalogJsonValue tree by recursive descent, with every private helper
 * sharing and moving one cursor, index. read skips leading whitespace, parseValue chooses a parser
 * from the next character, and object and array parsing recurse through parseValue for each
 * member. Malformed input yields null at the failing step, and each caller passes that null
 * upward. Because index is never reset, calling read twice on one instance continues from where
 * the first call ended.
 */
package com.bravitor.app

internal class CatalogJsonReader(private val source: String) {
    private var index = 0

    fun read(): CatalogJsonValue? {
        skipWhitespace()
        val value = parseValue()
        skipWhitespace()
        // The value counts only if the cursor reached the end of the text; "true false" yields
        // null.
        return value.takeIf { index == source.length }
    }

    private fun parseValue(): CatalogJsonValue? {
        skipWhitespace()
        // An unexpected leading character, or the end of input, returns null.
        return when (source.getOrNull(index)) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> CatalogJsonValue.StringValue(parseString())
            't' -> parseLiteral("true", CatalogJsonValue.BooleanValue(true))
            'f' -> parseLiteral("false", CatalogJsonValue.BooleanValue(false))
            'n' -> parseLiteral("null", CatalogJsonValue.NullValue)
            '-', in '0'..'9' -> parseNumber()
            else -> null
        }
    }

    private fun parseObject(): CatalogJsonValue.ObjectValue? {
        if (!consume('{')) return null
        val values = linkedMapOf<String, CatalogJsonValue>()
        skipWhitespace()
        if (consume('}')) return CatalogJsonValue.ObjectValue(values)
        while (index < source.length) {
            skipWhitespace()
            if (source.getOrNull(index) != '"') return null
            val key = parseString()
            skipWhitespace()
            if (!consume(':')) return null
            // If the key was already seen, its value is replaced and the key keeps its original
            // place in the ordered map.
            values[key] = parseValue() ?: return null
            skipWhitespace()
            if (consume('}')) return CatalogJsonValue.ObjectValue(values)
            if (!consume(',')) return null
        }
        // Input ended inside the object with no closing brace.
        return null
    }

    private fun parseArray(): CatalogJsonValue.ArrayValue? {
        if (!consume('[')) return null
        val values = mutableListOf<CatalogJsonValue>()
        skipWhitespace()
        if (consume(']')) return CatalogJsonValue.ArrayValue(values)
        while (index < source.length) {
            values += parseValue() ?: return null
            skipWhitespace()
            if (consume(']')) return CatalogJsonValue.ArrayValue(values)
            if (!consume(',')) return null
        }
        // Input ended before ']'. A trailing comma also fails: in "[1,]" parseValue meets ']' and
        // returns null.
        return null
    }

    private fun parseString(): String {
        check(consume('"'))
        val value = StringBuilder()
        while (index < source.length) {
            // The post-increment reads the character and moves past it in one step. An unknown
            // escape such as \q appends q as it is, and a backslash at the end of input appends
            // U+FFFD.
            val character = source[index++]
            when (character) {
                '"' -> return value.toString()
                '\\' -> when (val escaped = source.getOrNull(index++)) {
                    '"', '\\', '/' -> value.append(escaped)
                    'b' -> value.append('\b')
                    'f' -> value.append('\u000C')
                    'n' -> value.append('\n')
                    'r' -> value.append('\r')
                    't' -> value.append('\t')
                    'u' -> {
                        val hex = source.substring(index, minOf(index + 4, source.length))
                        if (hex.length != 4) return value.toString()
                        value.append(hex.toIntOrNull(16)?.toChar() ?: '\uFFFD')
                        index += 4
                    }
                    else -> value.append(escaped ?: '\uFFFD')
                }
                else -> value.append(character)
            }
        }
        return value.toString()
    }

    private fun parseNumber(): CatalogJsonValue.NumberValue {
        val start = index
        // "12.5e-3" is read as one run and gives 0.0125.
        while (source.getOrNull(index)?.let { it == '-' || it == '+' || it == '.' || it == 'e' || it == 'E' || it in '0'..'9' } == true) {
            index += 1
        }
        return CatalogJsonValue.NumberValue(source.substring(start, index).toDoubleOrNull() ?: 0.0)
    }

    private fun parseLiteral(literal: String, value: CatalogJsonValue): CatalogJsonValue? =
        value.takeIf { source.startsWith(literal, index).also { matches -> if (matches) index += literal.length } }

    private fun consume(character: Char): Boolean {
        if (source.getOrNull(index) != character) return false
        index += 1
        return true
    }

    private fun skipWhitespace() {
        while (source.getOrNull(index)?.isWhitespace() == true) index += 1
    }
}
