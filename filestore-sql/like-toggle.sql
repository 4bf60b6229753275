-- frappe.desk.like.toggle_like: binds user, docname, add; add=Yes stores the user's like once, otherwise removes it
with p as (select cast(? as varchar) usr, cast(? as varchar) docname, cast(? as varchar) do_add)
, d as (delete from ${TABLE_NAME_LIKES} l using ${TABLE_NAME} a, p where a.name = p.docname and l."PARENT_KEY" = a."SR_KEY" and l."like" = p.usr)
insert into ${TABLE_NAME_LIKES}("PARENT_KEY", "like")
select a."SR_KEY", p.usr from ${TABLE_NAME} a, p where a.name = p.docname and p.do_add = 'Yes';
