/*
 * Pairs a Baseline with the outcome of saving it: a success flag and a message. The message field
 * is transient, so Java serialization, and any serializer that honours the modifier, skips it
 * while keeping the flag.
 */
package com.adobe.dxml.dto;

import com.adobe.fmdita.baselines.Baseline;

/**
 * Holds a baseline together with the result of saving it
 */
public class BaselineDto {

    private Baseline baseline;

    private boolean baselineSaveResult;

    private transient String baselineSaveResultMessage;

    public Baseline getBaseline() {
        return baseline;
    }

    public void setBaseline(Baseline baseline) {
        this.baseline = baseline;
    }

    public boolean getBaselineSaveResult() {
        return baselineSaveResult;
    }

    public void setBaselineSaveResult(boolean baselineSaveResult) {
        this.baselineSaveResult = baselineSaveResult;
    }

    public String getBaselineSaveResultMessage() {
        return baselineSaveResultMessage;
    }

    public void setBaselineSaveResultMessage(String baselineSaveResultMessage) {
        this.baselineSaveResultMessage = baselineSaveResultMessage;
    }
}
