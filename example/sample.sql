-- Orgs 100 (group), 200 and 300 (companies under it), 210 (a department of 200), in view 1 numbered '10'.
insert into t_org_org values (100, 'G', 'Group'), (200, 'A', 'Company A'), (300, 'B', 'Company B'), (210, 'A1', 'Sales of A');
insert into t_org_viewschema values (1, '10');
insert into t_org_structure values (1, 100, null, '1'), (1, 200, 100, '1'), (1, 300, 100, '1'), (1, 210, 200, '0');
insert into t_meta_bizapp values ('app-bd', 'bd');
-- Assistant data types: 1 shared in CUs (6), 2 private (7), 3 global share (5).
insert into T_BAS_ASSISTANTDATA values (1, 'color', '6', 1, 100), (2, 'size', '7', 1, 200), (3, 'unit', '5', 1, 200);
-- bd_customer is controlled in view 1, old model ('0'); '1' in fnewmodel takes the new model.
insert into T_BD_CTRLSETTING (fentity, fctrlviewid, fnewmodel) values ('bd_customer', 1, '0');
-- Customer 1 of the group (strategy 1, audited), 2 its copy in company A, 3 of company A (strategy 6).
insert into T_BD_CUSTOMER values (1, 'C-001', 100, 100, '1', 1, 'C'), (2, 'C-002', 200, 200, '1', 1, 'C'), (3, 'C-003', 200, 200, '6', 3, 'C');
insert into T_BD_CUSTOMERUseReg values (1, 100, 200, '1');
insert into T_BD_CUSTOMERExc values (1, 100, 200);
