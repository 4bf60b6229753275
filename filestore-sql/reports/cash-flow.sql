-- Cash Flow: the fixed period of the report's columns, the months of 2017, from the GL rows
select cast(null as varchar) message;
select a.name account, coalesce(a.account_currency, '') currency
, sum(case when g.posting_date >= date '2017-01-01' and g.posting_date < date '2017-02-01' then g.debit - g.credit else 0 end) jan_2017
, sum(case when g.posting_date >= date '2017-02-01' and g.posting_date < date '2017-03-01' then g.debit - g.credit else 0 end) feb_2017
, sum(case when g.posting_date >= date '2017-03-01' and g.posting_date < date '2017-04-01' then g.debit - g.credit else 0 end) mar_2017
, sum(case when g.posting_date >= date '2017-04-01' and g.posting_date < date '2017-05-01' then g.debit - g.credit else 0 end) apr_2017
, sum(case when g.posting_date >= date '2017-05-01' and g.posting_date < date '2017-06-01' then g.debit - g.credit else 0 end) may_2017
, sum(case when g.posting_date >= date '2017-06-01' and g.posting_date < date '2017-07-01' then g.debit - g.credit else 0 end) jun_2017
, sum(case when g.posting_date >= date '2017-07-01' and g.posting_date < date '2017-08-01' then g.debit - g.credit else 0 end) jul_2017
, sum(case when g.posting_date >= date '2017-08-01' and g.posting_date < date '2017-09-01' then g.debit - g.credit else 0 end) aug_2017
, sum(case when g.posting_date >= date '2017-09-01' and g.posting_date < date '2017-10-01' then g.debit - g.credit else 0 end) sep_2017
, sum(case when g.posting_date >= date '2017-10-01' and g.posting_date < date '2017-11-01' then g.debit - g.credit else 0 end) oct_2017
, sum(case when g.posting_date >= date '2017-11-01' and g.posting_date < date '2017-12-01' then g.debit - g.credit else 0 end) nov_2017
, sum(case when g.posting_date >= date '2017-12-01' and g.posting_date < date '2018-01-01' then g.debit - g.credit else 0 end) dec_2017
, sum(case when g.posting_date >= date '2017-01-01' and g.posting_date < date '2018-01-01' then g.debit - g.credit else 0 end) total
from ${USER-SCHEMA}."tabAccount" a
inner join ${USER-SCHEMA}."tabGL Entry" g on g.account = a.name and g.docstatus < 2
where a.account_type in ('Cash', 'Bank')
group by a.name, a.account_currency
order by a.name;
