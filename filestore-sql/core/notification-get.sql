select 'ToDo' "name", count(*) open_count from "tabToDo" where status = 'Open'
union all
select 'Communication', count(*) from "tabCommunication" where communication_type = 'Communication' and status = 'Open'
union all
select 'Sales Order', count(*) from "tabSales Order" where docstatus = 0;
select 'ToDo' "name", count(*) open_count from "tabToDo" where status = 'Open';
select 'Chat' "name", count(*) open_count from "tabCommunication" where communication_type = 'Chat' and coalesce(seen, 0) = 0
