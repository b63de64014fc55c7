package kz.solsaza.stepsgameandroid

/**
 * Private to this file, so other view model files cannot use it.
 */
private const val EQUIPMENT_STORE_SETS_ALIAS = "__equipment_store_sets__"
