/*
 * Five pages: MainTab's three plus ALL_CONVERSATIONS and SETTINGS, visible only inside this
 * module.
 */
package com.bravitor.app

internal enum class MainPage { GROWTH, HOME, ALL_CONVERSATIONS, PROFILE, SETTINGS }
