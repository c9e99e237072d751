package com.bravitor.app

/**
 * This is private to this file, so nothing outside it can construct a SkyCloud.
 */
private class SkyCloud(val y: Float, val scale: Float, val period: Float, val offset: Float)
