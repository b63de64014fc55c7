package kz.solsaza.stepsgameandroid

/**
 * Private to this file; onClick stays null unless a handler is passed.
 */
private data class MetricItem(
    val title: String,
    val value: String,
    val icon: Int,
    val onClick: (() -> Unit)? = null
)
