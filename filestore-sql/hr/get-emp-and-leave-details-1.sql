-- Salary Slip get_emp_and_leave_details: the employee's slip for the pay period holding posting_date under the
-- active salary structure of that payroll frequency; binds employee_name, payroll_frequency, posting_date
with p as (
	select cast(? as varchar) as employee_name, cast(? as varchar) as payroll_frequency, cast(? as date) as posting_date
), d as (
	select p.*,
		case p.payroll_frequency
			when 'Monthly' then date_trunc('month', p.posting_date)::date
			when 'Bimonthly' then date_trunc('month', p.posting_date)::date + case when extract(day from p.posting_date) > 15 then 15 else 0 end
			when 'Weekly' then date_trunc('week', p.posting_date)::date
			when 'Fortnightly' then date_trunc('week', p.posting_date)::date
			else p.posting_date end as start_date,
		case p.payroll_frequency
			when 'Monthly' then (date_trunc('month', p.posting_date) + interval '1 month - 1 day')::date
			when 'Bimonthly' then case when extract(day from p.posting_date) > 15 then (date_trunc('month', p.posting_date) + interval '1 month - 1 day')::date
				else date_trunc('month', p.posting_date)::date + 14 end
			when 'Weekly' then date_trunc('week', p.posting_date)::date + 6
			when 'Fortnightly' then date_trunc('week', p.posting_date)::date + 13
			else p.posting_date end as end_date
	from p
)
select e.name as employee, e.employee_name, e.company, e.branch, e.department, e.designation,
	ss.name as salary_structure, d.payroll_frequency, d.posting_date, d.start_date, d.end_date,
	d.end_date - d.start_date + 1 as total_working_days, d.end_date - d.start_date + 1 as payment_days,
	cast(0 as numeric) as gross_pay
from d
join public."tabEmployee" e on e.employee_name = d.employee_name
join public."tabSalary Structure Employee" sse on sse.employee = e.name
join public."tabSalary Structure" ss on ss.name = sse.parent and ss.is_active = 'Yes' and ss.payroll_frequency = d.payroll_frequency
order by ss.from_date desc nulls last, ss.name
limit 1
