/*
 * Tests permission change and org change through the customer's org columns and its UseReg and _U
 * rows. A permission change moves data to the new org and rebuilds its registration for that org,
 * each data keeping its strategy. A plugin set in T_BD_CTRLSETTING can refuse some of the data.
 * The new model moves control data instead of writing the tables. An org change registers the
 * create org and its CU subordinates, and the new model makes it throw.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.BaseDataCtrlTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/** Customers 2 and 3 of example/sample.sql belong to org 200, strategy 1 and 6; 210 below 200 is no CU. */
class BaseDataDrmAdapterTest extends BaseDataCtrlTestBase {

    /**
     * Create org and org of customers 2 and 3, the two data moved by these tests.
     */
    private static final String ORGS = "select fid, fcreateorgid, forgid from T_BD_CUSTOMER where fid in (2, 3) order by 1";

    /**
     * UseReg rows of customer 1 are left out; _U rows get a null strategy column so the union has
     * four columns, and it prints as "null".
     */
    private static final String TABLES = "select 'reg', fdataid, fuseorgid, fctrlstrategy from T_BD_CUSTOMERUseReg where fdataid <> 1"
            + " union all select 'u', fdataid, fuseorgid, null from T_BD_CUSTOMER_U order by 1, 2, 3";

    /** Turns customer 2 away, and keeps the ids it is told about after the change. */
    public static class RefuseTwoPlugin implements IBaseDataCtrlPlugin {

        /**
         * Static and shared between tests, so a test that reads it clears it first.
         */
        static final List<Long> CHANGED = new ArrayList<>();

        @Override
        public Map<Long, String> orgPermChangeCheck(List<Long> dataIds, DynamicObject org) {
            // Refuses customer 2 whatever ids come in, with a message built from the target org's
            // number.
            return Map.of(2L, "in use by " + org.getString("number"));
        }

        @Override
        public void afterPermChangeCheck(List<Long> dataIds) {
            CHANGED.addAll(dataIds);
        }
    }

    @Test
    void permChangeMovesDataAndRebuildsRegistration() throws Exception {
        load("insert into T_BD_CUSTOMERUseReg values (3, 200, 200, '6')", "insert into T_BD_CUSTOMER_U values (3, 200)");
        BaseDataDrmAdapter.managePermChange("bd_customer", new ArrayList<>(List.of(2L, 3L)), 300L);
        assertEquals("2,300,300; 3,300,300", rows(ORGS));
        // The old registration for 200 is gone, and each customer now has UseReg and _U rows for
        // 300 with its own strategy, 1 and 6.
        assertEquals("reg,2,300,1; reg,3,300,6; u,2,300,null; u,3,300,null", rows(TABLES));
    }

    @Test
    void permChangeLeavesDataThePluginTurnsAway() throws Exception {
        load("update T_BD_CTRLSETTING set fplugin = '" + RefuseTwoPlugin.class.getName() + "'");
        RefuseTwoPlugin.CHANGED.clear();
        BaseDataDrmAdapter.managePermChange("bd_customer", new ArrayList<>(List.of(2L, 3L)), 300L);
        // Customer 2 stays in org 200, and afterPermChangeCheck is told only about customer 3.
        assertEquals("2,200,200; 3,300,300", rows(ORGS));
        assertEquals(List.of(3L), RefuseTwoPlugin.CHANGED);
    }

    @Test
    void permChangeOnNewModelMovesControlData() throws Exception {
        load("update T_BD_CTRLSETTING set fnewmodel = '1'", "insert into t_bd_newctrldata values ('bd_customer', 2, 200), ('bd_customer', 3, 200)");
        BaseDataDrmAdapter.managePermChange("bd_customer", new ArrayList<>(List.of(2L, 3L)), 300L);
        assertEquals("2,300,300; 3,300,300", rows(ORGS));
        assertEquals("bd_customer,2,300; bd_customer,3,300", rows("select * from t_bd_newctrldata order by 2"));
        // Control data moves to org 300, and UseReg and _U stay empty.
        assertEquals("", rows(TABLES));
    }

    @Test
    void orgChangeRegistersCreateOrgAndCuSubordinates() throws Exception {
        load("update T_BD_CUSTOMER set fcreateorgid = 100 where fid = 3");
        BaseDataDrmAdapter.baseDataOrgChangeHandler(BusinessDataServiceHelper.loadSingle(3L, "bd_customer"));
        // Customer 3 (strategy 6) moved to create org 100 is registered for 100 and for CU orgs
        // 200 and 300, not for 210.
        assertEquals("reg,3,100,6; reg,3,200,6; reg,3,300,6; u,3,100,null; u,3,200,null; u,3,300,null", rows(TABLES));
    }

    @Test
    void orgChangeRefusesNewModel() throws Exception {
        load("update T_BD_CTRLSETTING set fnewmodel = '1'");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(3L, "bd_customer");
        // The org change is refused with a KDBizException, and nothing is written.
        assertThrows(KDBizException.class, () -> BaseDataDrmAdapter.baseDataOrgChangeHandler(data));
        assertEquals("", rows(TABLES));
    }
}
