-- the Account row of a name; binds name
select name, account_name, parent_account, is_group, company, root_type, report_type, account_type, account_currency
from ${USER-SCHEMA}."tabAccount"
where name = ?
