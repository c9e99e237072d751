package com.bravitor.app

/**
 * Includes pages reached outside the tab bar, so it is wider than MainTab.
 */
private enum class MainPage { GROWTH, HOME, ALL_CONVERSATIONS, PROFILE, SETTINGS }
