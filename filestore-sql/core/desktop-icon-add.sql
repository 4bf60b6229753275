with p as (
	select cast(? as varchar) owner, cast(? as varchar) _doctype, cast(? as varchar) label, cast(? as varchar) type, cast(? as varchar) link
), q as (
	select owner, _doctype, coalesce(label, _doctype) label, coalesce(type, 'link') type, coalesce(link, 'List/' || _doctype) link from p
), e as (
	select a."SR_KEY", b.label from "ERP_Desktop_Icon" a
	inner join "ERP_Std_Desktop_Icon" b on a."Std_SR_KEY" = b."SR_KEY"
	inner join q on a.owner = q.owner and b.link = q.link
), u as (
	update "ERP_Desktop_Icon" set hidden = 0 where "SR_KEY" in (select "SR_KEY" from e)
), s as (
	insert into "ERP_Std_Desktop_Icon" (module_name, label, _doctype, color, icon, link, type, standard)
	select coalesce(_doctype, label), label, _doctype, '#7f8c8d', 'octicon octicon-file-directory', link, type, 0 from q
	where not exists (select 1 from e)
	returning "SR_KEY", label
), d as (
	insert into "ERP_Desktop_Icon" ("Std_SR_KEY", owner, custom, idx)
	select s."SR_KEY", q.owner, 1, (select coalesce(max(idx), 0) + 1 from "ERP_Desktop_Icon" where owner = q.owner) from s, q
)
select label "name" from e
union all
select label from s
