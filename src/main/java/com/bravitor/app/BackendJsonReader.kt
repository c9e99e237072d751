/*
 * Parses a complete JSON text into a BackendJsonValue tree by recursive descent, with every helper
 * reading and advancing one shared cursor, index. read skips leading whitespace and calls
 * parseValue, which looks at the next character and hands off to the object, array, string,
 * literal or number parser; objects and arrays call parseValue again for each member. A syntax
 * error becomes null at the step that fails, and each caller passes it upward through its ?:
 * return null. index is never reset, so a second read on the same instance starts where the first
 * stopped.
 */
package com.bravitor.app

class BackendJsonReader(private val source: String) {
    private var index = 0

    fun read(): BackendJsonValue? {
        skipWhitespace()
        val value = parseValue()
        skipWhitespace()
        // Trailing non-whitespace makes the result null, so "[1] x" is rejected even though [1]
        // parsed.
        return value.takeIf { index == source.length }
    }

    private fun parseValue(): BackendJsonValue? {
        skipWhitespace()
        return when (source.getOrNull(index)) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> BackendJsonValue.StringValue(parseString())
            't' -> parseLiteral("true", BackendJsonValue.BooleanValue(true))
            'f' -> parseLiteral("false", BackendJsonValue.BooleanValue(false))
            'n' -> parseLiteral("null", BackendJsonValue.NullValue)
            '-', in '0'..'9' -> parseNumber()
            else -> null
        }
    }

    private fun parseObject(): BackendJsonValue.ObjectValue? {
        if (!consume('{')) return null
        val values = linkedMapOf<String, BackendJsonValue>()
        skipWhitespace()
        if (consume('}')) return BackendJsonValue.ObjectValue(values)
        while (index < source.length) {
            skipWhitespace()
            if (source.getOrNull(index) != '"') return null
            val key = parseString()
            skipWhitespace()
            if (!consume(':')) return null
            // A repeated key overwrites the earlier value while keeping that key's first position
            // in the insertion-ordered map.
            values[key] = parseValue() ?: return null
            skipWhitespace()
            if (consume('}')) return BackendJsonValue.ObjectValue(values)
            if (!consume(',')) return null
        }
        // Input ran out before a closing brace, so the object is unterminated and yields null.
        return null
    }

    private fun parseArray(): BackendJsonValue.ArrayValue? {
        if (!consume('[')) return null
        val values = mutableListOf<BackendJsonValue>()
        skipWhitespace()
        if (consume(']')) return BackendJsonValue.ArrayValue(values)
        while (index < source.length) {
            values += parseValue() ?: return null
            skipWhitespace()
            if (consume(']')) return BackendJsonValue.ArrayValue(values)
            if (!consume(',')) return null
        }
        return null
    }

    private fun parseString(): String {
        // Callers only enter here when the current character is a quote; otherwise check throws
        // IllegalStateException.
        check(consume('"'))
        val value = StringBuilder()
        while (index < source.length) {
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

    private fun parseNumber(): BackendJsonValue.NumberValue {
        val start = index
        // Takes any run of sign, dot, exponent and digit characters without checking their order,
        // so text like "1-2" is consumed as one token.
        while (source.getOrNull(index)?.let { it == '-' || it == '+' || it == '.' || it == 'e' || it == 'E' || it in '0'..'9' } == true) {
            index += 1
        }
        // A run that does not parse, such as "1-2", becomes 0.0 instead of an error; "-1.5e2"
        // gives -150.0.
        return BackendJsonValue.NumberValue(source.substring(start, index).toDoubleOrNull() ?: 0.0)
    }

    private fun parseLiteral(literal: String, value: BackendJsonValue): BackendJsonValue? =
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
