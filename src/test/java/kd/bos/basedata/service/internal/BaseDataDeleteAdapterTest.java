/*
 * Tests the delete handler on copies of a customer that are held in other orgs. The TABLES query
 * tags each row with 'reg', 'u' or 'exc' so that all three control tables can be compared at once.
 * Deleting a copy removes its own rows and gives the master's range back to the copy's org. Under
 * strategy 6 the range goes to every subordinate instead. A none-custom setting leaves Exc rows
 * untouched, and the new model removes control data.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.BaseDataCtrlTestBase;
import kd.bos.basedata.example.BaseDataCtrlExample;

/**
 * Customer 2 of example/sample.sql is the copy in org 200 of customer 1 (org 100), which 200 may use
 * by UseReg (1, 200) and Exc (1, 100, 200).
 */
class BaseDataDeleteAdapterTest extends BaseDataCtrlTestBase {

    /**
     * Gives customer 2 its own UseReg, _U and Exc rows, so the tests can see them removed or kept.
     */
    private static final String[] DATA_2_ROWS = {"insert into T_BD_CUSTOMERUseReg values (2, 200, 200, '1')",
            "insert into T_BD_CUSTOMER_U values (2, 200)", "insert into T_BD_CUSTOMERExc values (2, 200, 210)"};

    /**
     * Sorted by tag, then data, then org, so "reg,1,200; u,1,200" means UseReg (1, 200), _U (1,
     * 200) and no Exc rows.
     */
    private static final String TABLES = "select 'reg', fdataid, fuseorgid from T_BD_CUSTOMERUseReg union all select 'u', fdataid, fuseorgid"
            + " from T_BD_CUSTOMER_U union all select 'exc', fdataid, fuseorgid from T_BD_CUSTOMERExc order by 1, 2, 3";

    @Test
    void deleteOfCopyHandsSuperiorRangeBack() throws Exception {
        load(DATA_2_ROWS);
        BaseDataDeleteAdapter.baseDataDeleteHandler(BaseDataCtrlExample.load(List.of(2L)));
        // Every row of customer 2 and the Exc (1, 100, 200) of its master are gone, and customer 1
        // gains the range row (1, 200).
        assertEquals("reg,1,200; u,1,200", rows(TABLES));
    }

    @Test
    void deleteOfCopiesInOneBatchKeepsExceptionOfAnotherCopy() throws Exception {
        // Customer 4 of the group has copies 5 in org 200 (kept) and 6 in org 300.
        load("insert into T_BD_CUSTOMER values (4, 'C-004', 100, 100, '1', 4, 'C'), (5, 'C-005', 200, 200, '1', 4, 'C'),"
                + " (6, 'C-006', 300, 300, '1', 4, 'C')", "delete from T_BD_CUSTOMERExc",
                "insert into T_BD_CUSTOMERExc values (4, 100, 200), (1, 100, 200), (4, 100, 300)");
        BaseDataDeleteAdapter.baseDataDeleteHandler(BaseDataCtrlExample.load(List.of(2L, 6L)));
        // Deleting 2 and 6 removes Exc (1, 100, 200) and (4, 100, 300), but (4, 100, 200) stays
        // because copy 5 in org 200 is kept.
        assertEquals("4,200", rows("select fdataid, fuseorgid from T_BD_CUSTOMERExc"));
    }

    @Test
    void deleteOfCopyUnderStrategyTwoHandsCreateOrgRangeBack() throws Exception {
        load("update T_BD_CUSTOMER set fctrlstrategy = '2' where fid = 1");
        BaseDataDeleteAdapter.baseDataDeleteHandler(BaseDataCtrlExample.load(List.of(2L)));
        assertEquals("reg,1,200; u,1,200", rows(TABLES));
    }

    @Test
    void deleteOfCopyUnderStrategySixGivesRangeToAllSubordinates() throws Exception {
        load("update T_BD_CUSTOMER set fctrlstrategy = '6' where fid = 1", "delete from T_BD_CUSTOMERUseReg");
        BaseDataDeleteAdapter.baseDataDeleteHandler(BaseDataCtrlExample.load(List.of(2L)));
        // Under strategy 6 the range goes to 200 and to 210, which is no CU, and no UseReg row is
        // written.
        assertEquals("u,1,200; u,1,210", rows(TABLES));
    }

    @Test
    void deleteOfNoneCustomEntityLeavesExcAlone() throws Exception {
        load("update T_BD_CTRLSETTING set fnonecustom = '1'", DATA_2_ROWS[0], DATA_2_ROWS[1], DATA_2_ROWS[2]);
        BaseDataDeleteAdapter.baseDataDeleteHandler(BaseDataCtrlExample.load(List.of(2L)));
        // Customer 2's UseReg and _U rows go, but both Exc rows, including (2, 210), stay.
        assertEquals("exc,1,200; exc,2,210; reg,1,200", rows(TABLES));
    }

    @Test
    void deleteOnNewModelRemovesControlData() throws Exception {
        load("update T_BD_CTRLSETTING set fnewmodel = '1'", "insert into t_bd_newctrldata values ('bd_customer', 1, 100), ('bd_customer', 2, 200)");
        BaseDataDeleteAdapter.baseDataDeleteHandler(BaseDataCtrlExample.load(List.of(2L)));
        // Only customer 2's control data row is removed, and the three control tables keep the
        // sample rows with no range row added.
        assertEquals("bd_customer,1,100", rows("select * from t_bd_newctrldata"));
        assertEquals("exc,1,200; reg,1,200", rows(TABLES));
    }
}
