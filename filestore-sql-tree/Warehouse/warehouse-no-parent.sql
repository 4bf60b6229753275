select w.name "value", w.parent_warehouse parent, w.is_group expandable, w.company
from ${USER-SCHEMA}."tabWarehouse" w
where coalesce(w.parent_warehouse, '') = '' and w.docstatus < 2 and coalesce(w.disabled, 0) = 0
order by w.name
