package com.adobe.fmdita.pattern.pipeline;

public abstract class Pipeline<T> {

    protected PipelineContext context;

    public Pipeline(PipelineContext context) {
        this.context = context;
    }

    /**
     * Creates its own context, so stages share state only if they are given this pipeline's
     * context.
     */
    public Pipeline() {
        this.context = new PipelineContext();
    }

    public PipelineStage getActiveStep() {
        return context.getActiveStep();
    }

    /**
     * Only sets a flag on the shared context; stages must check it themselves.
     */
    public void cancel() {
        context.cancelPipeline();
    }

    /**
     * Sub classes should call this method to start the pipeline.
     */
    public abstract void start(T t);

    /**
     * Classes Should Implement this to get result of the pipeline
     */
    public abstract Object getResult();

    public PipelineContext getContext() {
        return context;
    }
}
