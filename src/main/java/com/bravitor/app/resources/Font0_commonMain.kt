/*
 * Declares six fonts as lazy extension properties on Res.font, each pointing to one .ttf file,
 * plus a collector that registers them by name into a map the caller supplies. Each FontResource
 * gets the id "font:<name>" and exactly one ResourceItem with an empty qualifier set, so there is
 * only one file to pick for each font.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.bravitor.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Shared path prefix: for example, it joins with "font/jost_300_light.ttf" to give
 * composeResources/com.bravitor.app.resources/font/jost_300_light.ttf, the same prefix Res uses in
 * readBytes and getUri.
 */
private const val MD: String = "composeResources/com.bravitor.app.resources/"

/**
 * The lazy delegate builds the FontResource on first access and returns the cached instance after
 * that.
 */
public val Res.font.jost_300_light: FontResource by
    lazy { org.jetbrains.compose.resources.FontResource("font:jost_300_light", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/jost_300_light.ttf", -1, -1),
    ))
}

public val Res.font.jost_400_regular: FontResource by
    lazy { org.jetbrains.compose.resources.FontResource("font:jost_400_regular", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/jost_400_regular.ttf", -1, -1),
    ))
}

public val Res.font.jost_500_medium: FontResource by
    lazy { org.jetbrains.compose.resources.FontResource("font:jost_500_medium", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/jost_500_medium.ttf", -1, -1),
    ))
}

public val Res.font.jost_600_semibold: FontResource by
    lazy { org.jetbrains.compose.resources.FontResource("font:jost_600_semibold", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/jost_600_semibold.ttf", -1, -1),
    ))
}

public val Res.font.fraunces_300_light: FontResource by
    lazy { org.jetbrains.compose.resources.FontResource("font:fraunces_300_light", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/fraunces_300_light.ttf", -1, -1),
    ))
}

public val Res.font.fraunces_400_regular: FontResource by
    lazy { org.jetbrains.compose.resources.FontResource("font:fraunces_400_regular", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/fraunces_400_regular.ttf", -1, -1),
    ))
}

/**
 * Map keys drop the "font:" id prefix. Reading each property here triggers its lazy
 * initialization. Because put overwrites, a repeated key would keep only the last value.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("fraunces_300_light", Res.font.fraunces_300_light)
  map.put("fraunces_400_regular", Res.font.fraunces_400_regular)
  map.put("jost_300_light", Res.font.jost_300_light)
  map.put("jost_400_regular", Res.font.jost_400_regular)
  map.put("jost_500_medium", Res.font.jost_500_medium)
  map.put("jost_600_semibold", Res.font.jost_600_semibold)
}
