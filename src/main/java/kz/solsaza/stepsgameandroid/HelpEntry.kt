/*
 * One help item: a title, an Int image value and its body texts.
 */
package kz.solsaza.stepsgameandroid

internal data class HelpEntry(
    val title: String,
    val image: Int,
    val bodies: List<String>
)
