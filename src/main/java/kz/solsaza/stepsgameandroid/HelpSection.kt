/*
 * Groups help entries under a section title, keeping their list order.
 */
package kz.solsaza.stepsgameandroid

internal data class HelpSection(
    val title: String,
    val entries: List<HelpEntry>
)
