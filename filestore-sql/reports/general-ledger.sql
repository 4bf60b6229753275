-- General Ledger: every GL row by posting date, then the totals
select cast(null as varchar) message;
select x."Posting Date", x."Account", x."Debit", x."Credit", x."Voucher Type", x."Voucher No", x."Against Account", x."Party Type", x."Party"
, x."Project", x."Cost Center", x."Against Voucher Type", x."Against Voucher", x."Remarks"
from (
	select 0 k, g.posting_date "Posting Date", g.account "Account", g.debit "Debit", g.credit "Credit", g.voucher_type "Voucher Type"
	, g.voucher_no "Voucher No", g.against "Against Account", g.party_type "Party Type", g.party "Party", cast(null as varchar) "Project"
	, g.cost_center "Cost Center", g.against_voucher_type "Against Voucher Type", g.against_voucher "Against Voucher", g.remarks "Remarks"
	, g."SR_KEY" sr
	from ${USER-SCHEMA}."tabGL Entry" g
	where g.docstatus < 2
	union all
	select 1, null, 'Totals', coalesce(sum(g.debit), 0), coalesce(sum(g.credit), 0), null, null, null, null, null, null, null, null, null, null, 0
	from ${USER-SCHEMA}."tabGL Entry" g
	where g.docstatus < 2
) x
order by x.k, x."Posting Date", x.sr;
