package com.adobe.fmdita.pattern.pipeline;

/**
 *
 * Implements Pipeline Step interface. Inheriting classes are supposed to set '{@code done}' and '{@code cancelled}'
 * to true once the processing is over. USe '{@code next}'/'{@code then}' function to link two different stages.
 *
 * Each PipelineStage should follow the same convention and should implement each of "process" and "then" method.
 *
 */
public abstract class PipelineStage<T, U> {

    /*
     * Pipeline PipelineStage should refer to same context
     */
    protected PipelineStage<U, ? extends Object> next = null;

    private Boolean done = false;
    private Boolean cancelled = false;

    /**
     * Subclasses that override this should call super so the context records this stage as active.
     */
    public void process(PipelineContext t, T userContext) {
        t.setActiveStep(this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }

    protected void setDone() {
        this.done = true;
    }

    protected void setCancelled() {
        this.cancelled = true;
    }

    /**
     * Forwards the result to the linked stage on the same thread; with no link, the chain ends
     * silently.
     */
    protected void next(PipelineContext ctx, U result) {
        if (next != null) {
            next.process(ctx, result);
        }
    }

    public abstract U getResult();

    /**
     * Links the currently executed step with {@code n}.
     * Once the execution of a step is finished, it should call {@code next} function
     * @param n Pipeline Step to be executed after the current step.
     * @return The passed in pipeline step to allow stitching.
     */
    public PipelineStage<U, ? extends Object> then(PipelineStage<U, ? extends Object> n) {
        // Replaces any earlier link, so each stage has at most one successor.
        next = n;
        return n;
    }
}
