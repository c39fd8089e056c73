package com.adobe.fmdita.pattern.pipeline;

/**
 *
 * Describes Pipeline Context.
 *
 */
public class PipelineContext {

    /**
     * Stays null until cancelPipeline is called, so getCancelled can return null rather than
     * false.
     */
    private Boolean cancelled;
    private PipelineStage activeStep;

    public Boolean getCancelled() {
        return cancelled;
    }

    /*
     * Each Pipeline should implement function to cancel a pipeline.
     */
    public void cancelPipeline() {
        this.cancelled = true;
    }

    /*
     * Each PipelineStage should call set Active step to reflect the currently executed step.
     */
    public PipelineStage getActiveStep() {
        return activeStep;
    }

    /**
     * Called by PipelineStage.process, so this holds the stage most recently entered.
     */
    public void setActiveStep(PipelineStage activeStep) {
        this.activeStep = activeStep;
    }
}
