select role from ${USER-SCHEMA}."tabHas Role" where parent = ? order by role
