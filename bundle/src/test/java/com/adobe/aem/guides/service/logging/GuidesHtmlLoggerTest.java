/*
 * Checks that the plain log keeps the raw lines while the HTML log wraps errors and warnings in
 * marked divs and counts errors apart from the text.
 */
package com.adobe.aem.guides.service.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The plain and HTML logs kept side by side, and the regex counters found by name. */
class GuidesHtmlLoggerTest {

    @Test
    void errorsAreCountedAndMarkedInTheHtmlLog() {
        GuidesHtmlLogger logger = new GuidesHtmlLogger();
        logger.appendMessage("start");
        logger.appendMessageErrorMessage("broken <b>link</b>");
        logger.appendWarningMessage("slow");
        String nl = System.lineSeparator();
        // Markup passes through both logs unescaped, and each entry ends with the platform line
        // separator.
        assertEquals("start" + nl + "broken <b>link</b>" + nl + "slow" + nl, logger.getLogs());
        assertEquals("start" + nl + "<div class=\"Error on\">broken <b>link</b></div>" + nl + "<div class=\"Warn on\">slow</div>" + nl,
                logger.getHtmlLogs());
        // Only the error call counts, and the warning adds nothing here.
        assertEquals(1, logger.getExceptionCount());
        logger.clearLogs();
        assertEquals("", logger.getHtmlLogs());
        // clearLogs empties the text but leaves the error count at 1.
        assertEquals(1, logger.getExceptionCount());
    }

    @Test
    void countersAreFoundByNameIgnoringCase() {
        GuidesHtmlLogRegexes regexes = new GuidesHtmlLogRegexes(List.of(new GuidesHtmlLogRegex("red", 0, "Error"),
                new GuidesHtmlLogRegex("orange", 0, "Warn")));
        // The lookup ignores case and returns the position, 1 for the second entry and -1 when no
        // entry matches.
        assertEquals(1, regexes.getObjectByType("WARN"));
        regexes.updateNumberByType("warn", 4);
        // An unknown type changes nothing, as the two asserts below show.
        regexes.updateNumberByType("missing", 9);
        assertEquals(4, regexes.regexes.get(1).num);
        assertEquals(0, regexes.regexes.get(0).num);
        assertEquals(-1, new GuidesHtmlLogRegexes().getObjectByType("Error"));
    }
}
