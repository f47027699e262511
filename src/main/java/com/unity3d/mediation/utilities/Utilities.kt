package com.unity3d.mediation.utilities

/** Helpers shared by the SDK's parts. */
interface Utilities

/** The SDK's helpers. */
class UtilitiesImpl : Utilities
