select cast(extract(epoch from cast(c.creation as date)) as bigint) "day", count(c.name)
from "tabCommunication" c
where cast(c.creation as date) > current_date - interval '1 year'
group by 1
order by 1
