package com.unity3d.mediation.deviceinfo

import android.content.Context

/** Facts about the device. */
interface DeviceInfoProvider

/** Reads the device's facts from [context]. */
class DeviceInfoImpl(context: Context) : DeviceInfoProvider
