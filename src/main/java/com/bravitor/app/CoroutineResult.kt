/*
 * Runs a block and returns its Result, rethrowing cancellation so it still propagates instead of
 * becoming a failure.
 */
package com.bravitor.app

import java.util.concurrent.CancellationException

inline fun <T> runCatchingCancellable(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        Result.failure(error)
    }
}
