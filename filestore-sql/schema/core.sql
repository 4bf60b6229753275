-- Users, roles, permissions, modules and desktop icons: what log-in and the desk read.
create extension if not exists pgcrypto;

create sequence public.tabuser_seq;
create table public."tabUser" (
	"SR_KEY" bigint not null default nextval('public.tabuser_seq'),
	name varchar(140) primary key,
	docstatus int default 0,
	owner varchar(140),
	owner_org varchar(64) not null default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	username varchar(140),
	email varchar(140),
	full_name varchar(140),
	first_name varchar(140),
	last_name varchar(140),
	gender varchar(20),
	user_image varchar(255),
	user_type varchar(40) default 'System User',
	enabled int default 1,
	password text
);

create table public."tabRole" (
	name varchar(140) primary key,
	role_name varchar(140),
	disabled int not null default 0
);

create table public."tabHas Role" (
	parent varchar(140) not null references public."tabUser"(name) on delete cascade,
	role varchar(140) not null references public."tabRole"(name),
	primary key (parent, role)
);

-- one row per doctype and role; a can_* of 1 grants it
create table public."ERP_Role_Perms" (
	name varchar(140) primary key,
	doctype varchar(140) not null,
	role varchar(140) not null,
	permlevel int not null default 0,
	can_read int default 0, can_write int default 0, can_create int default 0, can_delete int default 0,
	can_submit int default 0, can_cancel int default 0, can_amend int default 0, can_report int default 0,
	can_export int default 0, can_import int default 0, can_share int default 0, can_print int default 0,
	can_email int default 0, can_set_user_permissions int default 0,
	apply_user_permissions int default 0, user_permission_doctypes text
);

create table public."tabModule Def" (
	name varchar(140) primary key,
	app_name varchar(140) default 'erpnext'
);

-- modules a user may not see
create table public."tabBlock Module" (
	parent varchar(140) not null references public."tabUser"(name) on delete cascade,
	module varchar(140) not null references public."tabModule Def"(name),
	primary key (parent, module)
);

create table public."ERP_Std_Desktop_Icon" (
	"SR_KEY" bigserial primary key,
	module_name varchar(140),
	label varchar(140),
	_doctype varchar(140),
	_report varchar(140),
	color varchar(40),
	icon varchar(140),
	link varchar(255),
	type varchar(40),
	standard int default 1,
	blocked int default 0,
	force_show int default 0,
	reverse int default 0
);

-- one row per user and icon
create table public."ERP_Desktop_Icon" (
	"SR_KEY" bigserial primary key,
	"Std_SR_KEY" bigint not null references public."ERP_Std_Desktop_Icon"("SR_KEY"),
	owner varchar(140) not null,
	hidden int not null default 0,
	custom int not null default 0,
	idx int not null default 0
);

create table public."tabReport" (
	name varchar(140) primary key,
	report_type varchar(40),
	ref_doctype varchar(140),
	disabled int not null default 0
);

-- data (passwords are stored as bcrypt hashes: pgcrypto crypt()) ------------------------------------------------
insert into public."tabUser" (name, owner, modified_by, username, email, full_name, first_name, user_type, password) values
	('Administrator', 'Administrator', 'Administrator', 'administrator', 'admin@example.com', 'Administrator', 'Administrator', 'System User', '$2a$06$baB383NzQ4lFKgkF.80eoe.BsYU5mFfKsDbFUAyaUXymk2aV1ka8S');

insert into public."tabRole" (name, role_name) values
	('Administrator', 'Administrator'), ('System Manager', 'System Manager'), ('Accounts User', 'Accounts User'),
	('Stock User', 'Stock User'), ('Guest', 'Guest');

insert into public."tabHas Role" (parent, role) values
	('Administrator', 'Administrator'), ('Administrator', 'System Manager'), ('Administrator', 'Accounts User'), ('Administrator', 'Stock User');

insert into public."tabModule Def" (name, app_name) values
	('Core', 'frappe'), ('Desk', 'frappe'), ('Contacts', 'frappe'), ('Setup', 'erpnext'), ('Accounts', 'erpnext'),
	('Selling', 'erpnext'), ('Buying', 'erpnext'), ('Stock', 'erpnext'), ('HR', 'erpnext'), ('Projects', 'erpnext');

insert into public."ERP_Role_Perms" (name, doctype, role, can_read, can_write, can_create, can_delete, can_submit, can_cancel, can_amend,
	can_report, can_export, can_import, can_share, can_print, can_email, can_set_user_permissions)
select 'perm-' || d || '-System Manager', d, 'System Manager', 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
from unnest(array['User', 'ToDo', 'Communication', 'Customer', 'Supplier', 'Address', 'Contact', 'Account', 'Warehouse', 'Item', 'GL Entry', 'Sales Order']) d;

insert into public."ERP_Std_Desktop_Icon" (module_name, label, _doctype, color, icon, link, type) values
	('ToDo', 'To Do', 'ToDo', '#f1c40f', 'fa fa-check', 'List/ToDo', 'link'),
	('Accounts', 'Accounts', null, '#3498db', 'octicon octicon-repo', 'modules/Accounts', 'module'),
	('Selling', 'Selling', null, '#1abc9c', 'octicon octicon-tag', 'modules/Selling', 'module'),
	('Stock', 'Stock', null, '#f39c12', 'octicon octicon-package', 'modules/Stock', 'module');

insert into public."ERP_Desktop_Icon" ("Std_SR_KEY", owner, idx)
select "SR_KEY", 'Administrator', "SR_KEY" from public."ERP_Std_Desktop_Icon";
