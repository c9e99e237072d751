/*
 * Carries the HTTP status code of a failed backend request.
 */
package com.bravitor.app

internal class BackendHttpException(val statusCode: Int) : IllegalStateException("Backend request failed")
