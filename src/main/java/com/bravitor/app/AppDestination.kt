/*
 * Declares an enum of thirteen constants with no fields or methods.
 */
package com.bravitor.app

enum class AppDestination {
    /**
     * Declaration order fixes each constant's ordinal and values() order, so reordering changes
     * them.
     */
    AUTHENTICATING,
    SIGN_UP,
    ONBOARDING,
    GETTING_STARTED_READY,
    SCENARIO_BRIEF,
    DATA_SHARING_CONSENT,
    PREPARE_SESSION,
    VOICE_SESSION,
    ANALYZING,
    FEEDBACK,
    MAIN,
    ALL_CONVERSATIONS,
    CUSTOM_SCENARIO,
}
