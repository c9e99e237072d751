/*
 * Res is the root object: readBytes and getUri prepend the package resource prefix to a relative
 * path and pass it to Compose resource functions, and the nested objects are empty namespaces for
 * extension properties.
 */
@file:OptIn(
    org.jetbrains.compose.resources.InternalResourceApi::class,
    org.jetbrains.compose.resources.ExperimentalResourceApi::class,
)

package com.bravitor.app.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/com.bravitor.app.resources/" + path)

    @Throws(URISyntaxException::class)
    public fun getUri(path: String): String =
        getResourceUri("composeResources/com.bravitor.app.resources/" + path)

    public object string
    public object plurals
    public object array
    public object drawable
    public object font
}
