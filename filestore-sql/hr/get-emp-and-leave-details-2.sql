-- Salary Slip get_emp_and_leave_details: earnings and deductions of the salary structure; binds salary_structure
select 'Salary Detail' as doctype, parentfield, 'Salary Slip' as parenttype,
	row_number() over (partition by parentfield order by "SR_KEY") as idx,
	salary_component, abbr, amount, amount as default_amount
from public."tabSalary Detail"
where parenttype = 'Salary Structure' and parent = ?
order by parentfield desc, "SR_KEY"
