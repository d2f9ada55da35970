create table t_pdm_bom_eco (fid bigint primary key);
create table t_pdm_bomecopentry (fentryid bigint primary key, fid bigint, fpentrymaterialid bigint default 0, fproentrymaterial bigint default 0);
insert into t_pdm_bom_eco values (1);
insert into t_pdm_bomecopentry values (11, 1, 0, 901), (12, 1, 0, 902), (13, 1, 0, 903);
