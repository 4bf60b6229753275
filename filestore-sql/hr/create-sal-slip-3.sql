-- Process Payroll create_sal_slip, step 3: drops the temp table of step 1
drop table if exists hr_sal_slip_emp
