/*
 * Serializable wallet holding a soft-currency balance that defaults to zero when absent.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class Wallet(
    val softCurrencyBalance: Int = 0
)
