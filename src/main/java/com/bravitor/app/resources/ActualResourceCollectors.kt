/*
 * Builds name-keyed lookup maps of resources as extension properties on Res. Each backing map is
 * created lazily on first read and then reused. The drawable and font maps are filled by collector
 * functions, while the string, string-array and plural maps stay empty.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.bravitor.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The collector runs once inside the lazy block, so every later read returns the same filled map.
 */
private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) } }
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

/**
 * No collector is called, so this map is always empty.
 */
private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }
public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }
public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }
public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

/**
 * Filled by _collectCommonMainFont0Resources with six fonts, keyed by bare name such as
 * "jost_300_light".
 */
private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>().apply { _collectCommonMainFont0Resources(this) } }
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
