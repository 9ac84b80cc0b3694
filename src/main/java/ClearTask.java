/**
 * Task that resets the graphics state.
 */
public final class ClearTask extends WorkerBase {

    /** {@inheritDoc} */
    public final void execute() {
        
        // Resets all graphics state. cancel only clears the pending value and leaves this reset in
        // place.
        Graphics.resetAll();
    }

    /** {@inheritDoc} */
    public final void cancel() {
        
        /* Drop the pending value */
        Graphics.pending = null;
    }
}
