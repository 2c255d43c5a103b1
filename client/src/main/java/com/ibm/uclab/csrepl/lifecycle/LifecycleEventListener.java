package com.ibm.uclab.csrepl.lifecycle;

/**
 * Told when a {@link Lifecycle} starts and stops.
 */
public interface LifecycleEventListener {
    
    void onStart();
    
    void onStop();
}
