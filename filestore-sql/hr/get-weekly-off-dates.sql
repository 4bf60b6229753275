-- Holiday List get_weekly_off_dates: every weekly_off day between from_date and to_date; binds weekly_off, from_date, to_date
with p as (
	select cast(? as varchar) as weekly_off, cast(? as date) as from_date, cast(? as date) as to_date
)
select row_number() over (order by d) as idx, to_char(d, 'YYYY-MM-DD') as holiday_date, p.weekly_off as description
from p, generate_series(p.from_date, p.to_date, interval '1 day') d
where to_char(d, 'FMDay') = p.weekly_off
order by d
