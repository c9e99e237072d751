/*
 * Android back handling that passes both arguments directly to Compose BackHandler.
 */
package com.bravitor.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
