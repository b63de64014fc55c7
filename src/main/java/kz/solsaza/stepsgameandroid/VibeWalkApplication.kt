/*
 * An Application subclass that adds no behaviour of its own.
 */
package kz.solsaza.stepsgameandroid

import android.app.Application

class VibeWalkApplication : Application()
