select b._doctype, b._report, b.blocked, b.color, a.custom, b.force_show, a.hidden, b.icon, a.idx, b.label, b.link
, b.module_name, b.reverse, b.standard, b.type
from ${USER-SCHEMA}."ERP_Desktop_Icon" a
inner join ${USER-SCHEMA}."ERP_Std_Desktop_Icon" b on a."Std_SR_KEY" = b."SR_KEY"
where a.owner = ?
order by a.idx, b.label
