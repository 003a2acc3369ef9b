@file:JvmName("PortSettingsKt")

package org.elravex.nativeandroid

/**
 * Position 0 is "auto"; the stored "aspect" choice also defaults to 0.
 */
internal val aspectRatios = listOf("auto", "4:3", "16:10", "16:9", "21:9", "32:9")
