-- Desk pages, trees, query reports and administration: module items, standard permissions, user permissions,
-- report rows, a second desk user with her own icons, and the Product Bundle doctype of "Permitted Documents For User".

-- items of the module view (frappe.desk.moduleview.get, core/modules-get.sql), grouped and ordered by group_idx, idx
create table public."ERP_Module_Item" (
	"SR_KEY" bigserial primary key,
	module varchar(140) not null references public."tabModule Def"(name),
	group_idx int not null default 0,
	group_label varchar(140) not null,
	group_icon varchar(140),
	idx int not null default 0,
	type varchar(40) not null,
	name varchar(140) not null,
	label varchar(140),
	description text,
	link varchar(255),
	icon varchar(140),
	route varchar(255),
	doctype varchar(140),
	hide_count int not null default 0,
	is_query_report int not null default 0,
	youtube_id varchar(40)
);

-- the standard permissions (get_standard_permissions) that permission_manager.reset copies back
create table public."ERP_Std_Role_Perms" (like public."ERP_Role_Perms" including all);

-- user permissions: one row per user (parent), doctype (defkey) and allowed document (defvalue)
create table public."tabDefaultValue" (
	name varchar(140) primary key,
	parent varchar(140) not null,
	parenttype varchar(140) not null default 'User Permission',
	defkey varchar(140) not null,
	defvalue text
);

-- what a party still owes or is owed, per voucher, from the GL rows (Accounts Receivable / Payable)
create view public."ERP_Party_Outstanding" as
select v.party_type, v.party, v.posting_date, v.voucher_type, v.voucher_no, v.account_currency, v.remarks
, v.invoiced, coalesce(p.paid, 0) paid, v.invoiced - coalesce(p.paid, 0) outstanding, current_date - v.posting_date age
from (
	select g.party_type, g.party, min(g.posting_date) posting_date, g.voucher_type, g.voucher_no, max(g.account_currency) account_currency
	, max(g.remarks) remarks
	, sum(case when g.party_type = 'Customer' then g.debit - g.credit else g.credit - g.debit end) invoiced
	from public."tabGL Entry" g
	where g.party_type in ('Customer', 'Supplier') and g.docstatus < 2 and coalesce(g.against_voucher, g.voucher_no) = g.voucher_no
	group by g.party_type, g.party, g.voucher_type, g.voucher_no
) v
left join (
	select g.party_type, g.against_voucher, sum(case when g.party_type = 'Customer' then g.credit - g.debit else g.debit - g.credit end) paid
	from public."tabGL Entry" g
	where g.party_type in ('Customer', 'Supplier') and g.docstatus < 2 and g.against_voucher <> g.voucher_no
	group by g.party_type, g.against_voucher
) p on p.party_type = v.party_type and p.against_voucher = v.voucher_no;

create sequence public."tabproduct bundle_seq";
create table public."tabProduct Bundle" (
	"SR_KEY" bigint not null default nextval('public."tabproduct bundle_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"new_item_code" varchar(140),
	"description" text
);
create table public."tabProduct Bundle_Tags" ("PARENT_KEY" bigint not null references public."tabProduct Bundle"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabProduct Bundle_Likes" ("PARENT_KEY" bigint not null references public."tabProduct Bundle"("SR_KEY") on delete cascade, "like" varchar(140) not null);

-- data -------------------------------------------------------------------------------------------
insert into public."ERP_Role_Perms" (name, doctype, role, can_read, can_write, can_create, can_delete, can_submit, can_cancel, can_amend,
	can_report, can_export, can_import, can_share, can_print, can_email, can_set_user_permissions)
values ('perm-Product Bundle-System Manager', 'Product Bundle', 'System Manager', 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
insert into public."ERP_Role_Perms" (name, doctype, role, can_read, can_report, can_print)
select 'perm-' || d || '-Accounts User', d, 'Accounts User', 1, 1, 1 from unnest(array['Account', 'GL Entry']) d;
insert into public."ERP_Std_Role_Perms" select * from public."ERP_Role_Perms";

-- a second desk user (password: desk), an Accounts User only
insert into public."tabUser" (name, owner, modified_by, username, email, full_name, first_name, user_type, password) values
	('desk.user@example.com', 'Administrator', 'Administrator', 'desk.user', 'desk.user@example.com', 'Desk User', 'Desk', 'System User', '$2a$06$7ivOYEreHO3ZFBD7m/CzrOgj8RKhY/MqMrf3l6U55b55XeUq.NP0i');
insert into public."tabHas Role" (parent, role) values ('desk.user@example.com', 'Accounts User');
insert into public."ERP_Desktop_Icon" ("Std_SR_KEY", owner, idx)
select "SR_KEY", 'desk.user@example.com', "SR_KEY" from public."ERP_Std_Desktop_Icon";
insert into public."tabDefaultValue" (name, parent, defkey, defvalue) values
	('userperm-desk-1', 'desk.user@example.com', 'Company', 'Telbetra'),
	('userperm-desk-2', 'desk.user@example.com', 'Warehouse', 'Stores - TB');

insert into public."tabReport" (name, report_type, ref_doctype) values
	('Accounts Payable', 'Script Report', 'GL Entry'), ('Accounts Receivable', 'Script Report', 'GL Entry'),
	('Balance Sheet', 'Script Report', 'GL Entry'), ('Cash Flow', 'Script Report', 'GL Entry'),
	('General Ledger', 'Script Report', 'GL Entry'), ('Profit and Loss Statement', 'Script Report', 'GL Entry'),
	('Permitted Documents For User', 'Script Report', 'Product Bundle'), ('Trial Balance', 'Script Report', 'GL Entry');

insert into public."ERP_Module_Item" (module, group_idx, group_label, group_icon, idx, type, name, label, description, doctype, is_query_report) values
	('Accounts', 1, 'Documents', 'fa fa-star', 1, 'doctype', 'Account', 'Chart of Accounts', 'Tree of the company''s accounts.', 'Account', 0),
	('Accounts', 1, 'Documents', 'fa fa-star', 2, 'doctype', 'GL Entry', 'General Ledger Entry', 'Rows posted to the ledger.', 'GL Entry', 0),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 1, 'report', 'General Ledger', 'General Ledger', null, 'GL Entry', 1),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 2, 'report', 'Trial Balance', 'Trial Balance', null, 'GL Entry', 1),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 3, 'report', 'Balance Sheet', 'Balance Sheet', null, 'GL Entry', 1),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 4, 'report', 'Profit and Loss Statement', 'Profit and Loss Statement', null, 'GL Entry', 1),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 5, 'report', 'Cash Flow', 'Cash Flow', null, 'GL Entry', 1),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 6, 'report', 'Accounts Receivable', 'Accounts Receivable', null, 'GL Entry', 1),
	('Accounts', 2, 'Accounting Statements', 'fa fa-table', 7, 'report', 'Accounts Payable', 'Accounts Payable', null, 'GL Entry', 1),
	('Accounts', 3, 'Masters', 'fa fa-wrench', 1, 'doctype', 'Customer', 'Customer', 'Customer database.', 'Customer', 0),
	('Accounts', 3, 'Masters', 'fa fa-wrench', 2, 'doctype', 'Supplier', 'Supplier', 'Supplier database.', 'Supplier', 0),
	('Stock', 1, 'Items and Pricing', 'fa fa-star', 1, 'doctype', 'Item', 'Item', 'All products or services.', 'Item', 0),
	('Stock', 1, 'Items and Pricing', 'fa fa-star', 2, 'doctype', 'Product Bundle', 'Product Bundle', 'Items sold together.', 'Product Bundle', 0),
	('Stock', 2, 'Setup', 'fa fa-cog', 1, 'doctype', 'Warehouse', 'Warehouse', 'Where the stock is kept.', 'Warehouse', 0),
	('Stock', 3, 'Tools', 'fa fa-wrench', 1, 'report', 'Permitted Documents For User', 'Permitted Documents For User', null, 'Product Bundle', 1),
	('Selling', 1, 'Sales', 'fa fa-star', 1, 'doctype', 'Sales Order', 'Sales Order', 'Confirmed orders from customers.', 'Sales Order', 0),
	('Selling', 1, 'Sales', 'fa fa-star', 2, 'doctype', 'Customer', 'Customer', 'Customer database.', 'Customer', 0);
