-- frappe.desk.tags.remove_tag: @name, @tag are replaced by literals
delete from ${TABLE_NAME_TAGS} b using ${TABLE_NAME} a
where a.name = @name and b."PARENT_KEY" = a."SR_KEY" and b.tag = @tag;
