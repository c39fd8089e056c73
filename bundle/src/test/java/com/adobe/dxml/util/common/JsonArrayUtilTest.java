package com.adobe.dxml.util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.Dao.BaselinePathVersionDao;
import com.google.gson.JsonSyntaxException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The request lists that the job-status and version-labels controllers read. */
class JsonArrayUtilTest {

    private final JsonArrayUtil util = new JsonArrayUtil();

    JsonArrayUtilTest() {
        util.activate();
    }

    @Test
    void pathVersionEntriesBindByFieldName() {
        List<BaselinePathVersionDao> list = util.convertJsonArrayToArrayListForPathVersion(
                "[{\"sourcePath\":\"/content/dam/bl/t1.dita\",\"version\":\"1.0\"},{\"sourcePath\":\"/content/dam/bl/t2.dita\"}]");
        assertEquals(2, list.size());
        assertEquals("/content/dam/bl/t1.dita", list.get(0).getSourcePath());
        assertEquals("1.0", list.get(0).getVersion());
        assertEquals(null, list.get(1).getVersion(), "a missing version stays null for the controller to refuse");
    }

    @Test
    void pathEntriesAndJobIdsAreRead() {
        List<BaselineDao> paths = util.convertJsonArrayToArrayListForPath(
                "[{\"sourcePath\":\"/content/dam/bl/map.ditamap\",\"baselineName\":\"b1\"}]");
        assertEquals("b1", paths.get(0).getBaselineName());
        assertEquals(List.of("j1", "j2"), util.convertJsonArrayStringToArrayList("[\"j1\",\"j2\"]"));
    }

    @Test
    void badOrEmptyInputFails() {
        assertThrows(JsonSyntaxException.class, () -> util.convertJsonArrayStringToArrayList("[\"j1\","));
        assertThrows(NullPointerException.class, () -> util.convertJsonArrayStringToArrayList(""));
    }
}
