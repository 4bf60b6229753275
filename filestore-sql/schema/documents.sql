-- Document doctypes: one table per doctype (tab<DocType>), its _Tags and _Likes; children with parent columns.
create sequence public."tabtodo_seq";
create table public."tabToDo" (
	"SR_KEY" bigint not null default nextval('public."tabtodo_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"status" varchar(140),
	"priority" varchar(140),
	"date" date,
	"allocated_to" varchar(140),
	"description" text,
	"reference_type" varchar(140),
	"reference_name" varchar(140),
	"role" varchar(140),
	"assigned_by" varchar(140),
	"naming_series" varchar(140)
);
create table public."tabToDo_Tags" ("PARENT_KEY" bigint not null references public."tabToDo"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabToDo_Likes" ("PARENT_KEY" bigint not null references public."tabToDo"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabsales order_seq";
create table public."tabSales Order" (
	"SR_KEY" bigint not null default nextval('public."tabsales order_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"title" varchar(140),
	"customer" varchar(140),
	"transaction_date" date,
	"delivery_date" date,
	"grand_total" decimal(24,4),
	"status" varchar(140)
);
create table public."tabSales Order_Tags" ("PARENT_KEY" bigint not null references public."tabSales Order"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabSales Order_Likes" ("PARENT_KEY" bigint not null references public."tabSales Order"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabsales order item_seq";
create table public."tabSales Order Item" (
	"SR_KEY" bigint not null default nextval('public."tabsales order item_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	parent varchar(140),
	parenttype varchar(140),
	parentfield varchar(140),
	"item_code" varchar(140),
	"item_name" varchar(140),
	"qty" float,
	"rate" decimal(24,4),
	"amount" decimal(24,4)
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabSales Order_Sales Order Item" as select * from public."tabSales Order Item";
create sequence public."tabcommunication_seq";
create table public."tabCommunication" (
	"SR_KEY" bigint not null default nextval('public."tabcommunication_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"subject" text,
	"communication_medium" varchar(140),
	"sender" varchar(140),
	"recipients" text,
	"cc" text,
	"phone_no" varchar(140),
	"delivery_status" varchar(140),
	"content" text,
	"text_content" text,
	"communication_type" varchar(140),
	"comment_type" varchar(140),
	"status" varchar(140),
	"sent_or_received" varchar(140),
	"communication_date" timestamp,
	"seen" int,
	"unread_notification_sent" int,
	"in_reply_to" varchar(140),
	"reference_doctype" varchar(140),
	"reference_name" varchar(140),
	"reference_owner" varchar(140),
	"link_doctype" varchar(140),
	"link_name" varchar(140),
	"timeline_doctype" varchar(140),
	"timeline_name" varchar(140),
	"user" varchar(140),
	"sender_full_name" varchar(140),
	"email_account" varchar(140)
);
create table public."tabCommunication_Tags" ("PARENT_KEY" bigint not null references public."tabCommunication"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabCommunication_Likes" ("PARENT_KEY" bigint not null references public."tabCommunication"("SR_KEY") on delete cascade, "like" varchar(140) not null);
-- list filters remembered per user and doctype (frappe.desk.reportview.get)
create table public."ERP_User_ReportView" (userid varchar(140) not null, doctype varchar(140) not null, filters text, primary key (userid, doctype));
-- documents linked to a doctype (frappe.desk.notifications.get_open_count): per link, a select of (date, count) taking the name twice
create table public."ERP_DocType_Links" (doctype varchar(140) not null, link_doctype varchar(140) not null, link_sql text not null, primary key (doctype, link_doctype));
insert into public."ERP_DocType_Links" values
('Customer', 'Address', 'select cast(creation as date), count(*) from public."tabAddress" where customer = ? or (parenttype = ''Customer'' and parent = ?) group by cast(creation as date)'),
('Customer', 'Contact', 'select cast(creation as date), count(*) from public."tabContact" where customer = ? or (parenttype = ''Customer'' and parent = ?) group by cast(creation as date)'),
('Customer', 'Communication', 'select cast(creation as date), count(*) from public."tabCommunication" where (reference_doctype = ''Customer'' and reference_name = ?) or (timeline_doctype = ''Customer'' and timeline_name = ?) group by cast(creation as date)'),
('Supplier', 'Address', 'select cast(creation as date), count(*) from public."tabAddress" where supplier = ? or (parenttype = ''Supplier'' and parent = ?) group by cast(creation as date)'),
('Supplier', 'Contact', 'select cast(creation as date), count(*) from public."tabContact" where supplier = ? or (parenttype = ''Supplier'' and parent = ?) group by cast(creation as date)'),
('Supplier', 'Communication', 'select cast(creation as date), count(*) from public."tabCommunication" where (reference_doctype = ''Supplier'' and reference_name = ?) or (timeline_doctype = ''Supplier'' and timeline_name = ?) group by cast(creation as date)');
