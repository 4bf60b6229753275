-- Process Payroll create_sal_slip, step 2: a Draft Salary Slip with the structure's earnings and deductions for each
-- employee of step 1; answers the names of the slips made; binds the user
with u as (
	select cast(? as varchar) as usr
), s as (
	insert into public."tabSalary Slip" (name, owner, modified_by, employee, employee_name, company, branch, department, designation,
		posting_date, start_date, end_date, payroll_frequency, salary_structure, status, gross_pay, total_deduction, net_pay)
	select 'Sal Slip/' || t.employee || '/' || to_char(t.start_date, 'YYYY-MM-DD'), u.usr, u.usr, t.employee, t.employee_name, t.company,
		t.branch, t.department, t.designation, t.posting_date, t.start_date, t.end_date, t.payroll_frequency, t.salary_structure, 'Draft',
		t.gross_pay, t.total_deduction, t.gross_pay - t.total_deduction
	from hr_sal_slip_emp t, u
	returning name, salary_structure, owner
), c as (
	insert into public."tabSalary Detail" (name, owner, modified_by, parent, parenttype, parentfield, salary_component, abbr, amount, default_amount)
	select s.name || '/' || x."SR_KEY", s.owner, s.owner, s.name, 'Salary Slip', x.parentfield, x.salary_component, x.abbr, x.amount, x.amount
	from s join public."tabSalary Detail" x on x.parenttype = 'Salary Structure' and x.parent = s.salary_structure
)
select name from s order by name
