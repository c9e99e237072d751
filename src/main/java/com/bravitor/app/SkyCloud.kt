/*
 * Holds four immutable float values describing one cloud; it does no computing itself.
 */
package com.bravitor.app

internal class SkyCloud(val y: Float, val scale: Float, val period: Float, val offset: Float)
