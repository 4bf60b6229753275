with recursive t(top, name) as (
	select a.name, a.name from ${USER-SCHEMA}."tabAccount" a where coalesce(a.parent_account, '') = ''
	union all
	select t.top, c.name from t inner join ${USER-SCHEMA}."tabAccount" c on c.parent_account = t.name
)
select a.name "value", a.parent_account parent, a.is_group expandable, a.root_type, a.report_type, a.account_currency
, '${COMPANY-CURRENCY}' company_currency
, coalesce((select sum(g.debit - g.credit) from t inner join ${USER-SCHEMA}."tabGL Entry" g on g.account = t.name
	where t.top = a.name and g.docstatus < 2), 0) balance
from ${USER-SCHEMA}."tabAccount" a
where a.name in (select top from t) and a.docstatus < 2
order by a.name
