select link_doctype, link_sql from ${USER-SCHEMA}."ERP_DocType_Links" where doctype = ? order by link_doctype
