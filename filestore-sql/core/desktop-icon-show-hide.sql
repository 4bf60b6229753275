select b.label, b.module_name, a.hidden
from "ERP_Desktop_Icon" a
inner join "ERP_Std_Desktop_Icon" b on a."Std_SR_KEY" = b."SR_KEY"
where a.owner = ? and b.blocked = 0
order by a.idx, b.label
