-- Permitted Documents For User: the product bundles whose parent item exists and is not disabled
select cast(null as varchar) message;
select b.name "Name", b.new_item_code "Parent Item"
from ${USER-SCHEMA}."tabProduct Bundle" b
inner join ${USER-SCHEMA}."tabItem" i on i.name = b.new_item_code and coalesce(i.disabled, 0) = 0
where b.docstatus < 2
order by b.name;
