-- frappe.desk.form.assign_to.remove: binds assign_to, doctype, name
delete from public."tabToDo" where owner = ? and reference_type = ? and reference_name = ?;
