with recursive p(v) as (
	select cast(? as varchar)
), t("TreePath", "ParentPath", depth, "value", parent, account_currency, expandable) as (
	select cast(p.v as text), cast(null as text), 0, p.v, cast(null as varchar), cast(null as varchar), 1 from p
	union all
	select t."TreePath" || '/' || a.name, t."TreePath", t.depth + 1, a.name, t."value", a.account_currency, a.is_group
	from t inner join ${USER-SCHEMA}."tabAccount" a on coalesce(nullif(a.parent_account, ''), 'Accounts') = t."value" and a.docstatus < 2
)
select t."TreePath", t."ParentPath", t."value", t.parent, t.account_currency, '${COMPANY-CURRENCY}' company_currency, t.expandable
, (select sum(g.debit - g.credit) from ${USER-SCHEMA}."tabGL Entry" g where g.account = t."value" and g.docstatus < 2) balance
from t
order by t.depth, t."TreePath"
