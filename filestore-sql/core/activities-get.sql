select c.name, c.owner, c.modified, c.creation, c.seen, c.comment_type, c.reference_doctype, c.reference_name
, c.link_doctype, c.link_name, c.subject, c.communication_type, c.communication_medium, c.content
from "tabCommunication" c
where c.communication_type in ('Communication', 'Comment') and coalesce(c.communication_medium, '') <> 'Email'
and coalesce(c.comment_type, '') <> 'Like'
order by c.creation desc, c."SR_KEY" desc
limit cast(? as int) offset cast(? as int)
