/*
 * Enumerates the five measures a campaign's progress can be counted in.
 */
package kz.solsaza.stepsgameandroid

internal enum class CampaignProgressMetric { Steps, ActiveEnergyKcal, StairsEquivalent, Days, Generic }
