/*
 * Tests the submit and addnew handlers through the rows they leave in the customer's UseReg and _U
 * tables. Several tests first empty UseReg, so that only the handler's rows show. Setup statements
 * change the sample to bring in each case: create org, status, a missing control setting, or the
 * new model. Rows are sorted by data id and then use org.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.BaseDataCtrlTestBase;
import kd.bos.basedata.example.BaseDataCtrlExample;

/** Customers of example/sample.sql: 1 strategy 1 of org 100, 2 its copy in 200, 3 strategy 6 of 200; 210 is no CU. */
class BaseDataAddAdapterTest extends BaseDataCtrlTestBase {

    private static final String USE_REG = "select fdataid, fcreateorgid, fuseorgid, fctrlstrategy from T_BD_CUSTOMERUseReg order by 1, 3";

    private static final String USE_RANGE = "select fdataid, fuseorgid from T_BD_CUSTOMER_U order by 1, 2";

    @Test
    void submitRegistersCreateOrg() throws Exception {
        load("delete from T_BD_CUSTOMERUseReg");
        BaseDataAddAdapter.baseDataSubmitHandler(BaseDataCtrlExample.load(List.of(1L, 2L, 3L)));
        // Submit registers each data under its own create org as use org, with its own strategy,
        // and gives it a range row for that org.
        assertEquals("1,100,100,1; 2,200,200,1; 3,200,200,6", rows(USE_REG));
        assertEquals("1,100; 2,200; 3,200", rows(USE_RANGE));
    }

    @Test
    void addnewRegistersCuSubordinatesUnderStrategyOneToFour() throws Exception {
        load("delete from T_BD_CUSTOMERUseReg");
        BaseDataAddAdapter.baseDataAddnewHandler(BaseDataCtrlExample.load(List.of(1L, 2L)));
        // Customer 1 (strategy 1, org 100) is registered for CU orgs 200 and 300 but not for 210,
        // which is no CU; the copy, customer 2, gets only its range row for 200.
        assertEquals("1,100,200,1; 1,100,300,1", rows(USE_REG));
        assertEquals("1,100; 1,200; 1,300; 2,200", rows(USE_RANGE));
    }

    @Test
    void addnewGivesStrategySixRangeOnlyToAllCuSubordinates() throws Exception {
        // UseReg is not cleared here, so "1,100,200,1" is a sample row left alone; customer 3
        // under strategy 6 gets range rows for 100, 200 and 300 but no registration.
        load("update T_BD_CUSTOMER set fcreateorgid = 100 where fid = 3");
        BaseDataAddAdapter.baseDataAddnewHandler(BaseDataCtrlExample.load(List.of(3L)));
        assertEquals("1,100,200,1", rows(USE_REG));
        assertEquals("3,100; 3,200; 3,300", rows(USE_RANGE));
    }

    @Test
    void addnewOfUnauditedDataRegistersCreateOrgRangeOnly() throws Exception {
        // Status 'A' marks the data as not audited, so only the create org range row appears.
        load("update T_BD_CUSTOMER set fstatus = 'A' where fid = 1", "delete from T_BD_CUSTOMERUseReg");
        BaseDataAddAdapter.baseDataAddnewHandler(BaseDataCtrlExample.load(List.of(1L)));
        assertEquals("", rows(USE_REG));
        assertEquals("1,100", rows(USE_RANGE));
    }

    @Test
    void addnewWithoutControlViewWritesNothing() throws Exception {
        // Without a control setting row, addnew writes neither table.
        load("delete from T_BD_CTRLSETTING", "delete from T_BD_CUSTOMERUseReg");
        BaseDataAddAdapter.baseDataAddnewHandler(BaseDataCtrlExample.load(List.of(1L)));
        assertEquals("", rows(USE_REG) + rows(USE_RANGE));
    }

    @Test
    void newModelRecordsControllingOrg() throws Exception {
        // In the new model, addnew records (1, 100) only in t_bd_newctrldata, while submit of
        // customer 3 records (3, 200) there and still writes its UseReg row.
        load("update T_BD_CTRLSETTING set fnewmodel = '1'", "delete from T_BD_CUSTOMERUseReg");
        BaseDataAddAdapter.baseDataAddnewHandler(BaseDataCtrlExample.load(List.of(1L)));
        assertEquals("", rows(USE_REG) + rows(USE_RANGE));
        BaseDataAddAdapter.baseDataSubmitHandler(BaseDataCtrlExample.load(List.of(3L)));
        assertEquals("bd_customer,1,100; bd_customer,3,200", rows("select * from t_bd_newctrldata order by 2"));
        assertEquals("3,200,200,6", rows(USE_REG));
    }
}
