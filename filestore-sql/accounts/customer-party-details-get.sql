-- payment_entry.get_party_details of a Customer; binds company, party
select a.name as party_account,
	(select coalesce(sum(g.debit - g.credit), 0) from public."tabGL Entry" g where g.party_type = 'Customer' and g.party = p.party) as party_balance,
	(select coalesce(sum(g.debit - g.credit), 0) from public."tabGL Entry" g where g.account = a.name) as account_balance
from (select cast(? as varchar) as company, cast(? as varchar) as party) p
left join public."tabAccount" a on a.company = p.company and a.account_type = 'Receivable' and coalesce(a.is_group, 0) = 0
order by a.name
limit 1
