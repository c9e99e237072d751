package com.bravitor.app

/**
 * The backend issued a session, but the device could not store it.
 */
class SessionPersistenceException(cause: Throwable) : Exception(cause.message, cause)
