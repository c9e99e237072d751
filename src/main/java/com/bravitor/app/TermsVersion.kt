package com.bravitor.app

/**
 * The version of the terms a person agrees to, as a date.
 */
const val TERMS_VERSION = "2026-09-23"
