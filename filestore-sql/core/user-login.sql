select name, coalesce(full_name, username, name) fullname, user_type, owner_org "schema"
from public."tabUser"
where name = ? and enabled = 1 and password = crypt(?, password)
