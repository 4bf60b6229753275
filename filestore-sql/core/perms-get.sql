create temp table perms_main as
select p.name, p.doctype parent, p.role, p.permlevel
, p.can_read "read", p.can_write "write", p.can_create "create", p.can_delete "delete", p.can_submit "submit"
, p.can_cancel "cancel", p.can_amend "amend", p.can_report "report", p.can_export "export", p.can_import "import"
, p.can_share "share", p.can_print "print", p.can_email "email", p.can_set_user_permissions set_user_permissions
, p.apply_user_permissions, p.user_permission_doctypes
from ${USER-SCHEMA}."ERP_Role_Perms" p
where (${doctype} is null or p.doctype = ${doctype}) and (${role} is null or p.role = ${role})
order by p.doctype, p.role, p.permlevel;
create temp table perms_link as
select m.name, m.parent linked_doctype from perms_main m;
