/*
 * Tests that the control log helper writes t_log_app rows. Rows are read back in the LOGS column
 * order, so one row is one comma-joined line. The user, client type and language come from the
 * context set in start. The app number is stored with an "app-" prefix, and long descriptions are
 * cut.
 */
package kd.bos.basedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.BaseDataCtrlTestBase;
import kd.bos.basedata.common.BaseDataCtrlLog;

class BDCtrlLogServiceHelperTest extends BaseDataCtrlTestBase {

    /**
     * Sorting by operation name puts "assign" before "unassign" in the batch test.
     */
    private static final String LOGS = "select fuserid, fbizappid, fbizobjid, forgid, fopname, fopdescription, fclienttype, flanguage"
            + " from t_log_app order by fopname";

    @BeforeEach
    void setUp() throws Exception {
        load();
    }

    @Test
    void saveLogStoresEntry() {
        BDCtrlLogServiceHelper.saveLog("bd", "bd_customer", "assign", 200L, "assigned C-001");
        // The app number "bd" is stored as "app-bd", next to user 1, client "web" and language
        // zh_CN.
        assertEquals("1,app-bd,bd_customer,200,assign,assigned C-001,web,zh_CN", rows(LOGS));
    }

    @Test
    void saveLogBatchStoresEveryEntry() {
        BDCtrlLogServiceHelper.saveLogBatch(List.of(new BaseDataCtrlLog("bd", "bd_customer", "assign", 200L, "a"),
                new BaseDataCtrlLog("bd", "bd_customer", "unassign", 300L, "b")));
        assertEquals("1,app-bd,bd_customer,200,assign,a,web,zh_CN; 1,app-bd,bd_customer,300,unassign,b,web,zh_CN", rows(LOGS));
    }

    @Test
    void longDescriptionIsCut() {
        BDCtrlLogServiceHelper.saveLog("bd", "bd_customer", "assign", 200L, "x".repeat(300));
        // A description of 300 characters is kept as its first 256 followed by "...", 259
        // characters in all.
        assertEquals("x".repeat(256) + "...", rows("select fopdescription from t_log_app"));
    }
}
