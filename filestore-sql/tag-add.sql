-- frappe.desk.tags.add_tag: the doc name and the tag are bound as parameters; the tag is stored once per doc
insert into ${TABLE_NAME_TAGS}("PARENT_KEY", tag)
select a."SR_KEY", @tag from ${TABLE_NAME} a
where a.name = @name and not exists (select 1 from ${TABLE_NAME_TAGS} b where b."PARENT_KEY" = a."SR_KEY" and b.tag = @tag);
