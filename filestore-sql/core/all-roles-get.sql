select name from ${USER-SCHEMA}."tabRole"
where disabled = 0 and name not in ('Administrator', 'Guest', 'All') and cast(? as varchar) is not null
order by name
