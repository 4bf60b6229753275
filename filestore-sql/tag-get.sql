-- frappe.desk.tags.get_tags: binds txt (a like pattern); the doctype's distinct tags
select distinct tag from ${TABLE_NAME_TAGS} where tag like ? order by tag;
