/*
 * Signals a failed custom scenario request and carries a numeric status code for callers to
 * inspect.
 */
package com.bravitor.app

class CustomScenarioRequestException(
    val statusCode: Int
) : IllegalStateException("Custom scenario request failed")
