select coalesce(max(p.can_read), 0) "read", coalesce(max(p.can_write), 0) "write", coalesce(max(p.can_create), 0) "create"
, coalesce(max(p.can_delete), 0) "delete", coalesce(max(p.can_submit), 0) "submit", coalesce(max(p.can_cancel), 0) "cancel"
, coalesce(max(p.can_amend), 0) "amend", coalesce(max(p.can_report), 0) "report", coalesce(max(p.can_export), 0) "export"
, coalesce(max(p.can_import), 0) "import", coalesce(max(p.can_share), 0) "share", coalesce(max(p.can_print), 0) "print"
, coalesce(max(p.can_email), 0) "email", coalesce(max(p.can_set_user_permissions), 0) "set_user_permissions"
from ${USER-SCHEMA}."ERP_Role_Perms" p
inner join ${USER-SCHEMA}."tabHas Role" r on r.role = p.role
where r.parent = __user_name and p.doctype = ${DOCTYPE_NAME} and p.permlevel = 0;
