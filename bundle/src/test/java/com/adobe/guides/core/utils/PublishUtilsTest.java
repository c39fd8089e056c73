package com.adobe.guides.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import org.junit.jupiter.api.Test;

/** Variables in configured disk paths: ${NAME} and %NAME% from the environment, ${name} from system properties. */
class PublishUtilsTest {

    @Test
    void knownVariablesAreExpandedUnknownOnesKept() {
        PublishUtils utils = PublishUtils.getInstance();
        Map<String, String> env = Map.of("HOME_DIR", "/opt/guides", "OT", "dita-ot");
        assertEquals("/opt/guides/dita-ot/${MISSING}/%NOPE%", utils.expandEnvironmentVars("${HOME_DIR}/%OT%/${MISSING}/%NOPE%", env));
        System.setProperty("guides.test.dir", "/tmp/ot");
        assertEquals("/tmp/ot/x/${guides.none}", utils.expandSystemProperties("${guides.test.dir}/x/${guides.none}"));
        assertNull(utils.expandSystemProperties(null));
    }
}
