package kz.solsaza.stepsgameandroid

/**
 * Private at file level, so only code in this file can use these values.
 */
private enum class CampaignProgressMetric { Steps, ActiveEnergyKcal, StairsEquivalent, Days, Generic }
