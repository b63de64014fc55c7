/*
 * Lists four health permission states as a plain enum, with no further behaviour.
 */
package kz.solsaza.stepsgameandroid

enum class HealthPermissionState {
    Unknown,
    AvailableNeedsPermission,
    Connected,
    Unavailable,
}
