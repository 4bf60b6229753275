-- Trial Balance: per account, the opening rows (is_opening = Yes), the other rows, and the closing balance on its side
select cast(null as varchar) message;
select x.account, x.opening_debit, x.opening_credit, x.debit, x.credit
, case when x.opening_debit - x.opening_credit + x.debit - x.credit > 0 then x.opening_debit - x.opening_credit + x.debit - x.credit else 0 end closing_debit
, case when x.opening_debit - x.opening_credit + x.debit - x.credit < 0 then x.opening_credit - x.opening_debit + x.credit - x.debit else 0 end closing_credit
, x.currency
from (
	select a.name account, coalesce(a.account_currency, '') currency
	, coalesce(sum(case when g.is_opening = 'Yes' then g.debit end), 0) opening_debit
	, coalesce(sum(case when g.is_opening = 'Yes' then g.credit end), 0) opening_credit
	, coalesce(sum(case when coalesce(g.is_opening, 'No') <> 'Yes' then g.debit end), 0) debit
	, coalesce(sum(case when coalesce(g.is_opening, 'No') <> 'Yes' then g.credit end), 0) credit
	from ${USER-SCHEMA}."tabAccount" a
	inner join ${USER-SCHEMA}."tabGL Entry" g on g.account = a.name and g.docstatus < 2
	group by a.name, a.account_currency
) x
order by x.account;
