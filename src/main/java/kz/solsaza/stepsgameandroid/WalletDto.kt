package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class WalletDto(
    val softCurrencyBalance: Int = 0
)
