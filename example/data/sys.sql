create table t_bd_materialmftinfo (fid bigint primary key, fmasterid bigint);
insert into t_bd_materialmftinfo values (901, 10), (902, 11);
