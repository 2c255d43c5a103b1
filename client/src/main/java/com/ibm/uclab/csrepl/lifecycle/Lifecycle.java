package com.ibm.uclab.csrepl.lifecycle;

/**
 * The start / stop state of an object: started once, stopped once.
 */
public class Lifecycle {
    
    private final Object owner;
    
    private final LifecycleEventListener listener;
    
    private boolean started;
    
    private boolean stopped;
    
    
    public Lifecycle(Object owner, LifecycleEventListener listener) {
        this.owner = owner;
        this.listener = listener;
    }
    
    
    public synchronized void start() {
        if (!started) {
            started = true;
            listener.onStart();
        }
    }
    
    public synchronized void stop() {
        if (started && !stopped) {
            stopped = true;
            listener.onStop();
        }
    }
    
    /**
     * @throws IllegalStateException unless started and not stopped
     */
    public synchronized void checkActive() {
        if (!started || stopped) {
            throw new IllegalStateException(owner + " is not active"); //$NON-NLS-1$
        }
    }
}
