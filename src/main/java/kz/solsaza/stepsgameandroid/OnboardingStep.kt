/*
 * Names four onboarding steps; their ordinals follow declaration order, with Language first.
 */
package kz.solsaza.stepsgameandroid

enum class OnboardingStep {
    Language,
    Walk,
    Health,
    Notifications
}
