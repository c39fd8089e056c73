/*
 * Mutable bean of translation settings: a version-label flag, an SRX location string, a list of
 * language groups and two completion flags. The no-argument constructor leaves every field at its
 * Java default, false or null. Each field changes only through its setter, so callers must handle
 * a null location or group list until the setters run.
 */
package com.adobe.fmdita.folderprofiles.translation;

import java.util.List;

public class TranslationConfig {

    private boolean propagateVersionLabel;
    private String translationSrxLocation;

    /**
     * The setter stores the list reference as given and the getter returns that same reference, so
     * a change made through either side shows in both.
     */
    private List<LanguageGroup> translationGroups;

    /**
     * The disable and delete completion flags are separate booleans, and nothing here stops both
     * from being true at once.
     */
    private boolean disableProjectAfterCompletion;

    private boolean deleteProjectAfterCompletion;

    public TranslationConfig() {}
    
    public boolean isDisableProjectAfterCompletion() {
        return disableProjectAfterCompletion;
    }


    public void setDisableProjectAfterCompletion(boolean disableProjectAfterCompletion) {
        this.disableProjectAfterCompletion = disableProjectAfterCompletion;
    }


    public boolean isDeleteProjectAfterCompletion() {
        return deleteProjectAfterCompletion;
    }


    public void setDeleteProjectAfterCompletion(boolean deleteProjectAfterCompletion) {
        this.deleteProjectAfterCompletion = deleteProjectAfterCompletion;
    }


    public boolean isPropagateVersionLabel() {
        return propagateVersionLabel;
    }

    public void setPropagateVersionLabel(boolean propagateVersionLabel) {
        this.propagateVersionLabel = propagateVersionLabel;
    }

    public String getTranslationSrxLocation() {
        return translationSrxLocation;
    }

    public void setTranslationSrxLocation(String translationSrxLocation) {
        this.translationSrxLocation = translationSrxLocation;
    }

    public List<LanguageGroup> getTranslationGroups() {
        return translationGroups;
    }

    public void setTranslationGroups(List<LanguageGroup> translationGroups) {
        this.translationGroups = translationGroups;
    }
    
}
