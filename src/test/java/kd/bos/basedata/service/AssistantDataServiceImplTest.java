/*
 * Tests the assistant-data service on the sample types by comparing the text form of each filter.
 * Depending on org and type, a filter lists create orgs, tests the strategy, or is "1 = 0".
 * Strategy and view come as text, with fixed values for a type that has no row. Since the
 * assertions compare strings, a change in id order or condition order fails them even when it
 * selects the same rows.
 */
package kd.bos.basedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.BaseDataCtrlTestBase;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;

/** Types of example/sample.sql: 1 strategy 6 created by 100, 2 strategy 7 by 200, 3 strategy 5 by 200. */
class AssistantDataServiceImplTest extends BaseDataCtrlTestBase {

    private IAssistantDataService service;

    @BeforeEach
    void setUp() throws Exception {
        // No extra statements: only the sample data is used.
        load();
        service = ServiceFactory.getService(IAssistantDataService.class);
    }

    @Test
    void filterForOneOrgTakesItsSuperiors() {
        // For type 1 and org 210, the ids come in the order the service builds them: 200, then
        // 100, then 210.
        assertEquals("createorg.id in (200,100,210)", service.getAssistantDataFilter(1L, 210L).toString());
    }

    @Test
    void filterForOneOrgFollowsVisibilityAndStrategy() {
        assertEquals("1 = 0", service.getAssistantDataFilter(2L, 300L).toString());
        assertEquals("createorg.id = 210", service.getAssistantDataFilter(2L, 210L).toString());
        // Type 3 under strategy 5 is filtered by strategy rather than by create org.
        assertEquals("ctrlstrategy = '5'", service.getAssistantDataFilter(3L, 210L).toString());
        // Type 9 has no sample row, and the result is a filter that matches nothing rather than an
        // error.
        assertEquals("1 = 0", service.getAssistantDataFilter(9L, 100L).toString());
    }

    @Test
    void filterForOrgListFollowsVisibilityAndStrategy() {
        // An org list gives two "in" conditions joined by "and", each with its own id order.
        assertEquals("createorg.id in (100,200,300,210) and createorg.id in (200,210,100,300)",
                service.getAssistantDataFilter(1L, List.of(210L, 300L)).toString());
        assertEquals("createorg.id in (200,210) and createorg.id in (210,300)",
                service.getAssistantDataFilter(2L, List.of(210L, 300L)).toString());
        assertEquals("createorg.id in (200,210)", service.getAssistantDataFilter(3L, List.of(300L, 210L)).toString());
        // With org 210 removed from the list, type 3 matches nothing, while [300, 210] gives
        // create orgs 200 and 210.
        assertEquals("1 = 0", service.getAssistantDataFilter(3L, List.of(300L)).toString());
    }

    @Test
    void strategyAndViewOfType() {
        assertEquals("7", service.getAssistantDataCtrlstrategy(2L));
        assertEquals("10", service.getAssistantDataCtrlView(2L));
    }

    @Test
    void strategyAndViewDefaultWhenTypeHasNoRow() {
        // Type 9 falls back to strategy "6" and view "16".
        assertEquals("6", service.getAssistantDataCtrlstrategy(9L));
        assertEquals("16", service.getAssistantDataCtrlView(9L));
    }
}
