select p.doctype
, max(case when p.can_amend = 1 then 1 end) can_amend
, max(case when p.can_cancel = 1 then 1 end) can_cancel
, max(case when p.can_create = 1 then 1 end) can_create
, max(case when p.can_delete = 1 then 1 end) can_delete
, max(case when p.can_email = 1 then 1 end) can_email
, max(case when p.can_export = 1 then 1 end) can_export
, max(case when p.can_import = 1 then 1 end) can_import
, max(case when p.can_print = 1 then 1 end) can_print
, max(case when p.can_read = 1 then 1 end) can_read
, max(case when p.can_report = 1 then 1 end) can_report
, max(case when p.can_read = 1 then 1 end) can_search
, max(case when p.can_set_user_permissions = 1 then 1 end) can_set_user_permissions
, max(case when p.can_share = 1 then 1 end) can_share
, max(case when p.can_submit = 1 then 1 end) can_submit
, max(case when p.can_write = 1 then 1 end) can_write
from ${USER-SCHEMA}."ERP_Role_Perms" p
inner join ${USER-SCHEMA}."tabHas Role" r on r.role = p.role
where r.parent = ? and p.permlevel = 0
group by p.doctype
order by p.doctype
