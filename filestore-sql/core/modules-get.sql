select i.group_label, i.group_icon, i.type, i.name, i.label, i.description, i.link, i.icon, i.route, i.doctype
, i.hide_count, i.is_query_report, i.youtube_id
from ${USER-SCHEMA}."ERP_Module_Item" i
where not exists (select 1 from ${USER-SCHEMA}."tabBlock Module" b where b.parent = ? and b.module = i.module)
and (i.doctype is null or exists (
	select 1 from ${USER-SCHEMA}."ERP_Role_Perms" p
	inner join ${USER-SCHEMA}."tabHas Role" r on r.role = p.role
	where r.parent = ? and p.doctype = i.doctype and p.permlevel = 0 and p.can_read = 1))
and i.module = ?
order by i.group_idx, i.group_label, i.idx
