-- Tables of the host platform's stand-ins in stubs/.
create table if not exists t_org_org (fid bigint primary key, fnumber varchar(50), fname varchar(100));
create table if not exists t_org_viewschema (fid bigint primary key, fnumber varchar(50));
-- The org tree of each view: an org, its parent in the view, and whether it is a control unit there.
create table if not exists t_org_structure (fviewid bigint, forgid bigint, fparentid bigint, fisctrlunit char(1) default '0');
create table if not exists t_meta_bizapp (fid varchar(50) primary key, fnumber varchar(50));
create table if not exists t_log_app (fuserid bigint, fbizappid varchar(50), fbizobjid varchar(80), forgid bigint, foptime timestamp,
    fclienttype varchar(50), fclientip varchar(50), fclientname varchar(50), fopname varchar(100), fopdescription varchar(300),
    faccountid varchar(50), ftenantid varchar(50), flanguage varchar(10));
create table if not exists t_bd_newctrldata (fentity varchar(80), fdataid bigint, forgid bigint);
