/*
 * Models parsed JSON as a closed set of variants; every number is held as a Double, and an object
 * maps String keys to nested values.
 */
package com.bravitor.app

sealed interface BackendJsonValue {
    data class StringValue(val value: String) : BackendJsonValue
    data class NumberValue(val value: Double) : BackendJsonValue
    data class BooleanValue(val value: Boolean) : BackendJsonValue
    data class ObjectValue(val values: Map<String, BackendJsonValue>) : BackendJsonValue
    data class ArrayValue(val values: List<BackendJsonValue>) : BackendJsonValue
    data object NullValue : BackendJsonValue
}
