/*
 * Global mutable holder whose backend URL getter trims whitespace and trailing slashes on each
 * read.
 */
package com.bravitor.app

object RuntimeConfig {
    var backendBaseUrl: String = ""
        get() = field.trim().trimEnd('/')
}
