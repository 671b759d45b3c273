-- Control tables of a base data entity, beside its table {alias}: use registration, use range and exceptions.
create table if not exists {alias}UseReg (fdataid bigint, fcreateorgid bigint, fuseorgid bigint, fctrlstrategy varchar(2));
create table if not exists {alias}_U (fdataid bigint, fuseorgid bigint);
create table if not exists {alias}Exc (fdataid bigint, fcreateorgid bigint, fuseorgid bigint);
