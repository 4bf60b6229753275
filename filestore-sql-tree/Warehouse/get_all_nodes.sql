with recursive p(v) as (
	select cast(? as varchar)
), t("TreePath", "ParentPath", depth, "value", parent, expandable) as (
	select cast(p.v as text), cast(null as text), 0, p.v, cast(null as varchar), 1 from p
	union all
	select t."TreePath" || '/' || w.name, t."TreePath", t.depth + 1, w.name, t."value", w.is_group
	from t inner join ${USER-SCHEMA}."tabWarehouse" w on coalesce(nullif(w.parent_warehouse, ''), 'Warehouses') = t."value" and w.docstatus < 2
)
select t."TreePath", t."ParentPath", t."value", t.parent, cast(null as varchar) account_currency, '${COMPANY-CURRENCY}' company_currency
, t.expandable, cast(null as numeric) balance
from t
order by t.depth, t."TreePath"
