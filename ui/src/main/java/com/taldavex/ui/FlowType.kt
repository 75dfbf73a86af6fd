/*
 * Lists the flow kinds the email screens receive; only Onboarding exists.
 */
package com.taldavex.ui

internal enum class FlowType { Onboarding }
