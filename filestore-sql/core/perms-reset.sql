delete from "ERP_Role_Perms" where doctype = ${doctype};
insert into "ERP_Role_Perms" select * from "ERP_Std_Role_Perms" where doctype = ${doctype};
