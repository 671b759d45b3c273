-- Assistant data types: control strategy, control view and create org of each type.
create table if not exists T_BAS_ASSISTANTDATA (fid bigint primary key, fnumber varchar(50), fctrlstrategy varchar(2),
    fctrlviewid bigint, fcreateorgid bigint);
-- Base data control settings, one row per entity; no row: no control view, old model, not none-custom, no plugin.
create table if not exists T_BD_CTRLSETTING (fentity varchar(80) primary key, fctrlviewid bigint, fnewmodel char(1) default '0',
    fnonecustom char(1) default '0', fplugin varchar(255));
