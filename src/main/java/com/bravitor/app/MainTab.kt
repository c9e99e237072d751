/*
 * Three public tabs, each sharing its name with a MainPage entry.
 */
package com.bravitor.app

enum class MainTab { GROWTH, HOME, PROFILE }
