package com.bravitor.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartUpTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun firstLaunchShowsSignUpWithTheBackendsOptions() {
        compose.waitForText("Continue without an account").assertIsNotEnabled()
        compose.waitForText("Continue with Apple").assertIsNotEnabled()
    }
}
