package com.unity3d.mediation

/**
 * What an app gives to initialize the SDK.
 */
class InitializationConfiguration(val gameId: String)
