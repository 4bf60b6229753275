-- frappe.desk.tags.remove_tag: the doc name and the tag are bound as parameters
delete from ${TABLE_NAME_TAGS} b using ${TABLE_NAME} a
where a.name = @name and b."PARENT_KEY" = a."SR_KEY" and b.tag = @tag;
