-- Process Payroll create_sal_slip, step 1: the active employees matching the criteria, under an active salary structure
-- of the payroll frequency, with no slip yet for the pay period holding posting_date (temp table hr_sal_slip_emp);
-- binds payroll_frequency, company, branch, department, designation, posting_date
drop table if exists hr_sal_slip_emp;
create temp table hr_sal_slip_emp (employee varchar(140), employee_name varchar(140), company varchar(140), branch varchar(140),
	department varchar(140), designation varchar(140), salary_structure varchar(140), payroll_frequency varchar(140),
	posting_date date, start_date date, end_date date, gross_pay numeric, total_deduction numeric);
insert into hr_sal_slip_emp
with p as (
	select cast(? as varchar) as payroll_frequency, nullif(cast(? as varchar), '') as company, nullif(cast(? as varchar), '') as branch,
		nullif(cast(? as varchar), '') as department, nullif(cast(? as varchar), '') as designation, cast(? as date) as posting_date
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
	(select coalesce(sum(x.amount), 0) from public."tabSalary Detail" x where x.parenttype = 'Salary Structure' and x.parent = ss.name and x.parentfield = 'earnings') as gross_pay,
	(select coalesce(sum(x.amount), 0) from public."tabSalary Detail" x where x.parenttype = 'Salary Structure' and x.parent = ss.name and x.parentfield = 'deductions') as total_deduction
from d
join public."tabEmployee" e on e.status = 'Active'
	and (d.company is null or e.company = d.company) and (d.branch is null or e.branch = d.branch)
	and (d.department is null or e.department = d.department) and (d.designation is null or e.designation = d.designation)
join public."tabSalary Structure Employee" sse on sse.employee = e.name
join public."tabSalary Structure" ss on ss.name = sse.parent and ss.is_active = 'Yes' and ss.payroll_frequency = d.payroll_frequency
where not exists (select 1 from public."tabSalary Slip" s where s.employee = e.name and s.start_date = d.start_date and s.docstatus < 2);
