/*
 * Serializes selector objects with a Gson that writes only @Expose fields and compares the exact
 * JSON. The combined selector keeps its sub-operations in the order they were added. Each selector
 * throws UnsupportedOperationException for a getSelectorObject form it does not take.
 */
package com.adobe.dxml.dto.VersionSelectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.junit.jupiter.api.Test;

/** The dynamic baseline's selector as written for the create job: labels first, latest or working copy as fallback. */
class BaselineSelectorDtoTest {

    private final Gson gsonUseExpose = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Test
    void combinedSelectorListsItsSubOperationsInOrder() {
        BaselineDynamicBaselineSelectorDto combined = new BaselineDynamicBaselineSelectorDto();
        combined.addToListOfSubOps(new BaselineLabelsSelectorDto().getSelectorObject("L1,L2"));
        combined.addToListOfSubOps(new BaselineLatestOrWorkingCopyDto().getSelectorObject());
        // The latest-or-working sub-operation has no data key at all.
        assertEquals("{\"operation\":\"COMBINED\",\"subop\":[{\"operation\":\"LABELS\",\"data\":{\"labels\":\"L1,L2\"}},"
                + "{\"operation\":\"LATESTORWORKING\"}]}", gsonUseExpose.toJson(combined));
    }

    @Test
    void labelSelectorWritesItsFailFlagAsText() {
        BaselineSubopSelectable label = new BaselineLabelSelectorDto().getSelectorObject("L1", true);
        // The boolean true is written as the quoted string "true".
        assertEquals("{\"operation\":\"LABEL\",\"data\":{\"label\":\"L1\",\"fail\":\"true\"}}", gsonUseExpose.toJson(label));
    }

    @Test
    void selectorsRefuseTheFormsTheyDoNotTake() {
        assertThrows(UnsupportedOperationException.class, () -> new BaselineLabelSelectorDto().getSelectorObject());
        assertThrows(UnsupportedOperationException.class, () -> new BaselineLabelsSelectorDto().getSelectorObject("L1", false));
        assertThrows(UnsupportedOperationException.class, () -> new BaselineLatestOrWorkingCopyDto().getSelectorObject("L1"));
    }
}
