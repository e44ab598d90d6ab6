/*
 * Drives a LifecycleRegistry and a SavedStateRegistryController by hand. attach() restores empty
 * saved state and moves the lifecycle straight to RESUMED, and detach() ends it at DESTROYED.
 * attach() has to run before a composition hosted on this owner starts.
 */
package com.taltelix.overlay

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Manually owns the lifecycle and saved-state dependencies Compose needs
 * when hosted outside an Activity.
 */
class OverlayViewOwner : LifecycleOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    fun attach() {
        // Restore has to happen before ON_CREATE. Passing null means there is no earlier state to
        // restore.
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    fun detach() {
        // From RESUMED, the registry still delivers pause and stop to observers before destroy.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }
}
