/*
 * Mutable holder pairing an activate flag with a list of RuleDto entries; setters return this, so
 * calls can be chained.
 */
package com.adobe.fmdita.api.crxactivate.dto;

import java.util.List;

public class ActivationDto {
    private boolean activate;
    private List<RuleDto> rules;

    public boolean isActivate() {
        return activate;
    }

    public ActivationDto setActivate(boolean activate) {
        this.activate = activate;
        return this;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    /**
     * The given list is stored as is, so later changes to it show through getRules.
     */
    public ActivationDto setRules(List<RuleDto> rules) {
        this.rules = rules;
        return this;
    }
}
