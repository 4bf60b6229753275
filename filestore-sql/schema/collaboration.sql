-- Collaboration: the File doctype (uploadfile, folder=Home) and the ToDo column assign_to.add writes
create sequence public."tabfile_seq";
create table public."tabFile" (
	"SR_KEY" bigint not null default nextval('public."tabfile_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"file_name" varchar(140),
	"is_private" varchar(140),
	"file_url" text,
	"folder" varchar(140),
	"file_size" int,
	"content_hash" varchar(140),
	"is_home_folder" int,
	"is_attachments_folder" int,
	"is_folder" int,
	"attached_to_doctype" varchar(140),
	"attached_to_name" varchar(140),
	"lft" int,
	"rht" int
);
create table public."tabFile_Tags" ("PARENT_KEY" bigint not null references public."tabFile"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabFile_Likes" ("PARENT_KEY" bigint not null references public."tabFile"("SR_KEY") on delete cascade, "like" varchar(140) not null);
alter table public."tabToDo" add column "assigned_by_full_name" varchar(140);

insert into public."ERP_Role_Perms" (name, doctype, role, can_read, can_write, can_create, can_delete, can_submit, can_cancel, can_amend,
	can_report, can_export, can_import, can_share, can_print, can_email, can_set_user_permissions)
values ('perm-File-System Manager', 'File', 'System Manager', 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1);
