select d.name, d.parent, d.defkey, d.defvalue
from "tabDefaultValue" d
where d.parenttype = 'User Permission' and d.parent = ?
order by d.defkey, d.defvalue
