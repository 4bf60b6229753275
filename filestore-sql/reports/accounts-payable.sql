-- Accounts Payable: the vouchers of each Supplier still open, with their age in buckets; the chart: outstanding per Supplier
select cast(null as varchar) message;
select o.posting_date "Posting Date", o.party "Supplier", o.voucher_type "Voucher Type", o.voucher_no "Voucher No", o.posting_date "Due Date"
, o.invoiced "Invoiced Amount", o.paid "Paid Amount", o.outstanding "Outstanding Amount", o.age "Age (Days)"
, case when o.age <= 30 then o.outstanding else 0 end "0-30"
, case when o.age between 31 and 60 then o.outstanding else 0 end "31-60"
, case when o.age between 61 and 90 then o.outstanding else 0 end "61-90"
, case when o.age > 90 then o.outstanding else 0 end "91-Above"
, o.account_currency currency, cast(null as varchar) "Territory", o.remarks "Remarks"
from ${USER-SCHEMA}."ERP_Party_Outstanding" o
where o.party_type = 'Supplier' and o.outstanding <> 0
order by o.posting_date, o.voucher_no;
select o.party "Supplier", sum(o.outstanding) "Outstanding Amount"
from ${USER-SCHEMA}."ERP_Party_Outstanding" o
where o.party_type = 'Supplier' and o.outstanding <> 0
group by o.party
order by o.party;
