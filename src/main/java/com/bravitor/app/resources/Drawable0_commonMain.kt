/*
 * Declares one lazily built DrawableResource handle per image under Res.drawable and fills a
 * caller's map with them, keyed by plain name. Each handle pairs an id of the form
 * "drawable:<name>" with a single ResourceItem whose path is MD plus "drawable/" plus the file
 * name. No handle is built until its property is first read, and later reads return the same
 * object. The collecting function at the end reads every property, so calling it builds all of
 * them at once. The opt-in is needed because the ResourceItem and DrawableResource constructors
 * used here are internal resource API.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.bravitor.app.resources

import kotlin.collections.setOf
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item below; for example "${MD}drawable/apple_logo.xml" becomes
 * "composeResources/com.bravitor.app.resources/drawable/apple_logo.xml", so the folder layout must
 * match this string exactly.
 */
private const val MD: String = "composeResources/com.bravitor.app.resources/"

/**
 * The empty qualifier set makes this the only variant, used for every locale, theme and density,
 * because no other item exists to be chosen instead.
 */
internal val Res.drawable.apple_logo: DrawableResource by lazy {
      // The -1 values are passed as offset and size, so the item names the whole file rather than
      // a byte range inside it.
      DrawableResource(
    "drawable:apple_logo",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/apple_logo.xml", -1, -1),
    )
)
    }

/**
 * The file name on disk uses a hyphen while the property name and id use an underscore. Only the
 * path has to match the real file; the id follows the property name.
 */
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
    "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
    }

/**
 * The five grow_stage entries repeat one pattern with raster .webp files. A sixth stage would need
 * its own property here and a matching put in the collecting function, or lookup by name will not
 * find it.
 */
internal val Res.drawable.grow_stage_1: DrawableResource by lazy {
      DrawableResource(
    "drawable:grow_stage_1",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/grow_stage_1.webp", -1, -1),
    )
)
    }

internal val Res.drawable.grow_stage_2: DrawableResource by lazy {
      DrawableResource(
    "drawable:grow_stage_2",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/grow_stage_2.webp", -1, -1),
    )
)
    }

internal val Res.drawable.grow_stage_3: DrawableResource by lazy {
      DrawableResource(
    "drawable:grow_stage_3",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/grow_stage_3.webp", -1, -1),
    )
)
    }

internal val Res.drawable.grow_stage_4: DrawableResource by lazy {
      DrawableResource(
    "drawable:grow_stage_4",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/grow_stage_4.webp", -1, -1),
    )
)
    }

internal val Res.drawable.grow_stage_5: DrawableResource by lazy {
      DrawableResource(
    "drawable:grow_stage_5",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/grow_stage_5.webp", -1, -1),
    )
)
    }

/**
 * The format comes only from the path's extension, .webp here and .xml for vector files. Changing
 * an image's format means editing this path while the id stays the same.
 */
internal val Res.drawable.steady_hero: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_hero",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_hero.webp", -1, -1),
    )
)
    }

/**
 * The icon entries alternate between .xml and .webp files without any rule tied to their names, so
 * each path must be checked on its own when files are replaced.
 */
internal val Res.drawable.steady_icon_anchor: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_anchor",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_anchor.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_ascend: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_ascend",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_ascend.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_bloom: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_bloom",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_bloom.xml", -1, -1),
    )
)
    }

/**
 * One of the raster icons among mostly .xml icons; its lookup key and id still omit the extension.
 */
internal val Res.drawable.steady_icon_care: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_care",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_care.webp", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_comet: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_comet",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_comet.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_commitment: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_commitment",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_commitment.webp", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_constellation: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_constellation",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_constellation.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_drift: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_drift",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_drift.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_eclipse: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_eclipse",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_eclipse.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_feedback: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_feedback",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_feedback.webp", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_focus: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_focus",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_focus.webp", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_growing_moon: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_growing_moon",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_growing_moon.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_growth: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_growth",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_growth.webp", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_halo: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_halo",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_halo.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_identity: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_identity",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_identity.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_lattice: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_lattice",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_lattice.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_moonrise: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_moonrise",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_moonrise.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_network: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_network",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_network.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_orbit: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_orbit",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_orbit.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_phase: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_phase",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_phase.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_profile: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_profile",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_profile.webp", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_pulse: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_pulse",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_pulse.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_quasar: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_quasar",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_quasar.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_ring: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_ring",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_ring.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_signal: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_signal",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_signal.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_spark: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_spark",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_spark.xml", -1, -1),
    )
)
    }

internal val Res.drawable.steady_icon_tide: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_icon_tide",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_icon_tide.xml", -1, -1),
    )
)
    }

/**
 * The value given to lazy is computed once, with the default synchronized mode, so concurrent
 * first reads still yield a single shared handle.
 */
internal val Res.drawable.steady_mark: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_mark",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_mark.webp", -1, -1),
    )
)
    }

/**
 * The last declared handle; the collecting function below repeats the same name as its final key.
 */
internal val Res.drawable.steady_wordmark: DrawableResource by lazy {
      DrawableResource(
    "drawable:steady_wordmark",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/steady_wordmark.xml", -1, -1),
    )
)
    }

/**
 * Callers must opt in to InternalResourceApi as well. Each key is the part of the id after
 * "drawable:", so the map and the ids must be renamed together.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // put replaces any existing entry with the same key, so calling this on a map that already holds
  // "apple_logo" overwrites it rather than failing or keeping both.
  map.put("apple_logo", Res.drawable.apple_logo)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  // Reading each property here triggers its lazy initializer, so after this function returns every
  // handle in the file has been built.
  map.put("grow_stage_1", Res.drawable.grow_stage_1)
  map.put("grow_stage_2", Res.drawable.grow_stage_2)
  map.put("grow_stage_3", Res.drawable.grow_stage_3)
  map.put("grow_stage_4", Res.drawable.grow_stage_4)
  map.put("grow_stage_5", Res.drawable.grow_stage_5)
  // The order of these puts has no effect on lookups because keys are distinct, but a mutable map
  // that keeps insertion order will list them in this sequence.
  map.put("steady_hero", Res.drawable.steady_hero)
  map.put("steady_icon_anchor", Res.drawable.steady_icon_anchor)
  map.put("steady_icon_ascend", Res.drawable.steady_icon_ascend)
  map.put("steady_icon_bloom", Res.drawable.steady_icon_bloom)
  map.put("steady_icon_care", Res.drawable.steady_icon_care)
  map.put("steady_icon_comet", Res.drawable.steady_icon_comet)
  map.put("steady_icon_commitment", Res.drawable.steady_icon_commitment)
  map.put("steady_icon_constellation", Res.drawable.steady_icon_constellation)
  map.put("steady_icon_drift", Res.drawable.steady_icon_drift)
  map.put("steady_icon_eclipse", Res.drawable.steady_icon_eclipse)
  map.put("steady_icon_feedback", Res.drawable.steady_icon_feedback)
  map.put("steady_icon_focus", Res.drawable.steady_icon_focus)
  // The key keeps its underscores exactly as in the property name; a lookup with a hyphen or with
  // the "drawable:" prefix would return nothing.
  map.put("steady_icon_growing_moon", Res.drawable.steady_icon_growing_moon)
  map.put("steady_icon_growth", Res.drawable.steady_icon_growth)
  map.put("steady_icon_halo", Res.drawable.steady_icon_halo)
  map.put("steady_icon_identity", Res.drawable.steady_icon_identity)
  map.put("steady_icon_lattice", Res.drawable.steady_icon_lattice)
  map.put("steady_icon_moonrise", Res.drawable.steady_icon_moonrise)
  map.put("steady_icon_network", Res.drawable.steady_icon_network)
  map.put("steady_icon_orbit", Res.drawable.steady_icon_orbit)
  map.put("steady_icon_phase", Res.drawable.steady_icon_phase)
  // Raster and vector icons land in the same map with no type marker, so a caller looking up by
  // name cannot tell the file format from the key.
  map.put("steady_icon_profile", Res.drawable.steady_icon_profile)
  map.put("steady_icon_pulse", Res.drawable.steady_icon_pulse)
  map.put("steady_icon_quasar", Res.drawable.steady_icon_quasar)
  map.put("steady_icon_ring", Res.drawable.steady_icon_ring)
  map.put("steady_icon_signal", Res.drawable.steady_icon_signal)
  map.put("steady_icon_spark", Res.drawable.steady_icon_spark)
  map.put("steady_icon_tide", Res.drawable.steady_icon_tide)
  // If a property declared above were left out of this list, it would still work when accessed
  // directly but would be missing from any name-based lookup built from this map.
  map.put("steady_mark", Res.drawable.steady_mark)
  // Final entry; the map then holds one value per distinct key put above, with no separate count
  // or check for completeness.
  map.put("steady_wordmark", Res.drawable.steady_wordmark)
}
