-- journal_entry.get_account_balance_and_party_type; binds company, account
select (select coalesce(sum(g.debit - g.credit), 0) from public."tabGL Entry" g where g.account = a.name) as balance,
	case a.account_type when 'Receivable' then 'Customer' when 'Payable' then 'Supplier' else '' end as party_type,
	a.account_type
from public."tabAccount" a
where a.company = ? and a.name = ?
