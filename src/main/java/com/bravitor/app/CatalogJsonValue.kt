/*
 * Represents one JSON value as a closed set of cases, so a when over it needs no else branch.
 */
package com.bravitor.app

sealed interface CatalogJsonValue {
    data object NullValue : CatalogJsonValue
    data class BooleanValue(val value: Boolean) : CatalogJsonValue
    /**
     * Every number, whole or fractional, is held as a Double.
     */
    data class NumberValue(val value: Double) : CatalogJsonValue
    data class StringValue(val value: String) : CatalogJsonValue
    data class ArrayValue(val values: List<CatalogJsonValue>) : CatalogJsonValue
    data class ObjectValue(val values: Map<String, CatalogJsonValue>) : CatalogJsonValue
}
