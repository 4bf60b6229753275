select m.name module from ${USER-SCHEMA}."tabModule Def" m
where not exists (select 1 from ${USER-SCHEMA}."tabBlock Module" b where b.module = m.name and b.parent = ?)
order by m.name
