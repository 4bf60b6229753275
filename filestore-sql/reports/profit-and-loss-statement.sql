-- Profit and Loss Statement: the fixed period of the report's columns, the months of 2017, from the GL rows
select cast(null as varchar) message;
select a.name account, coalesce(a.account_currency, '') currency
, sum(case when g.posting_date >= date '2017-01-01' and g.posting_date < date '2017-02-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) jan_2017
, sum(case when g.posting_date >= date '2017-02-01' and g.posting_date < date '2017-03-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) feb_2017
, sum(case when g.posting_date >= date '2017-03-01' and g.posting_date < date '2017-04-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) mar_2017
, sum(case when g.posting_date >= date '2017-04-01' and g.posting_date < date '2017-05-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) apr_2017
, sum(case when g.posting_date >= date '2017-05-01' and g.posting_date < date '2017-06-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) may_2017
, sum(case when g.posting_date >= date '2017-06-01' and g.posting_date < date '2017-07-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) jun_2017
, sum(case when g.posting_date >= date '2017-07-01' and g.posting_date < date '2017-08-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) jul_2017
, sum(case when g.posting_date >= date '2017-08-01' and g.posting_date < date '2017-09-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) aug_2017
, sum(case when g.posting_date >= date '2017-09-01' and g.posting_date < date '2017-10-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) sep_2017
, sum(case when g.posting_date >= date '2017-10-01' and g.posting_date < date '2017-11-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) oct_2017
, sum(case when g.posting_date >= date '2017-11-01' and g.posting_date < date '2017-12-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) nov_2017
, sum(case when g.posting_date >= date '2017-12-01' and g.posting_date < date '2018-01-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) dec_2017
, sum(case when g.posting_date >= date '2017-01-01' and g.posting_date < date '2018-01-01' then case when a.root_type = 'Income' then g.credit - g.debit else g.debit - g.credit end else 0 end) total
from ${USER-SCHEMA}."tabAccount" a
inner join ${USER-SCHEMA}."tabGL Entry" g on g.account = a.name and g.docstatus < 2
where a.root_type in ('Income', 'Expense')
group by a.root_type, a.name, a.account_currency
order by case a.root_type when 'Income' then 1 else 2 end, a.name;
select to_char(m.d, 'Mon YYYY') "x"
, coalesce(sum(case when a.root_type = 'Income' then g.credit - g.debit end), 0) "Income"
, coalesce(sum(case when a.root_type = 'Expense' then g.debit - g.credit end), 0) "Expense"
, coalesce(sum(case when a.root_type = 'Income' then g.credit - g.debit else g.credit - g.debit end), 0) "Net Profit/Loss"
from generate_series(date '2017-01-01', date '2017-12-01', interval '1 month') m(d)
left join ${USER-SCHEMA}."tabGL Entry" g on g.docstatus < 2 and date_trunc('month', g.posting_date) = m.d
	and g.account in (select name from ${USER-SCHEMA}."tabAccount" where root_type in ('Income', 'Expense'))
left join ${USER-SCHEMA}."tabAccount" a on a.name = g.account
group by m.d
order by m.d;
