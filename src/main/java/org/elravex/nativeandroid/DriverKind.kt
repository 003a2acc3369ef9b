/*
 * Lists the supported Vulkan drivers with a display label and a library file name.
 */
package org.elravex.nativeandroid

enum class DriverKind(val label: String, val library: String) {
    TURNIP("Turnip", "libpiston_turnip.so"),
    PANVK("PanVK", "libvulkan_panfrost.so"),
}
