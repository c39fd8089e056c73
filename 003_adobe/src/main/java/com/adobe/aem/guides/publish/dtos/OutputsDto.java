package com.adobe.aem.guides.publish.dtos;

import java.util.List;

/**
 * Holds two lists of output statuses, the outputs and those still queued. Either may be null if
 * never set.
 */
public class OutputsDto {

    private List<OutputStatusDto> outputs;
    /**
     * This field is public, so it can be changed without going through the setter.
     */
    public List<OutputStatusDto> queuedOutputs;

    public List<OutputStatusDto> getQueuedOutputs() {
        return queuedOutputs;
    }

    /**
     * @param queuedOutputs {@link List} of queued outputs.
     */
    public OutputsDto setQueuedOutputs(List<OutputStatusDto> queuedOutputs) {
        this.queuedOutputs = queuedOutputs;
        return this;
    }

    public List<OutputStatusDto> getOutputs() {
        return outputs;
    }

    /**
     *  Sets the {@link List} of outputs.
     * @param outputs the {@link List} of outputs
     * @return this object
     */
    public OutputsDto setOutputs(List<OutputStatusDto> outputs) {
        this.outputs = outputs;
        return this;
    }

}
