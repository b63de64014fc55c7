/*
 * Names the states a sync process can be in.
 */
package kz.solsaza.stepsgameandroid

enum class SyncStatus {
    Idle,
    Loading,
    Syncing,
    Offline,
    Failed,
}
