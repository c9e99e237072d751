/*
 * Shows the App composable in the IDE's Compose preview pane.
 */
package com.bravitor.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
