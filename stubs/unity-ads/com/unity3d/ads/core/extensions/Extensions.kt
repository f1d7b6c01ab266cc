// Stand-in for the Unity Ads SDK: small extensions.
package com.unity3d.ads.core.extensions

import java.util.UUID
import kotlin.time.TimeMark

fun String.toUUID(): UUID = UUID.fromString(this)

fun TimeMark.elapsedMillis(): Long = elapsedNow().inWholeMilliseconds
