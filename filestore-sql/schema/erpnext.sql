-- ERPNext business calls: material requests, purchase orders and receipts, stock bins, employees, salary structures and slips,
-- holiday lists; the HR retirement routine; System Manager permissions on these doctypes.
create sequence public."tabmaterial request_seq";
create table public."tabMaterial Request" (
	"SR_KEY" bigint not null default nextval('public."tabmaterial request_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"naming_series" varchar(140),
	"title" varchar(140),
	"material_request_type" varchar(140),
	"transaction_date" date,
	"schedule_date" date,
	"company" varchar(140),
	"status" varchar(140)
);
create table public."tabMaterial Request_Tags" ("PARENT_KEY" bigint not null references public."tabMaterial Request"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabMaterial Request_Likes" ("PARENT_KEY" bigint not null references public."tabMaterial Request"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabmaterial request item_seq";
create table public."tabMaterial Request Item" (
	"SR_KEY" bigint not null default nextval('public."tabmaterial request item_seq"') primary key,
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
	"description" text,
	"item_group" varchar(140),
	"schedule_date" date,
	"qty" float,
	"uom" varchar(140),
	"stock_uom" varchar(140),
	"warehouse" varchar(140)
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabMaterial Request_Material Request Item" as select * from public."tabMaterial Request Item";
create sequence public."tabpurchase order_seq";
create table public."tabPurchase Order" (
	"SR_KEY" bigint not null default nextval('public."tabpurchase order_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"naming_series" varchar(140),
	"title" varchar(140),
	"supplier" varchar(140),
	"supplier_name" varchar(140),
	"transaction_date" date,
	"schedule_date" date,
	"company" varchar(140),
	"currency" varchar(140),
	"buying_price_list" varchar(140),
	"grand_total" decimal(24,4),
	"status" varchar(140)
);
create table public."tabPurchase Order_Tags" ("PARENT_KEY" bigint not null references public."tabPurchase Order"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabPurchase Order_Likes" ("PARENT_KEY" bigint not null references public."tabPurchase Order"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabpurchase order item_seq";
create table public."tabPurchase Order Item" (
	"SR_KEY" bigint not null default nextval('public."tabpurchase order item_seq"') primary key,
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
	"description" text,
	"item_group" varchar(140),
	"schedule_date" date,
	"qty" float,
	"uom" varchar(140),
	"stock_uom" varchar(140),
	"conversion_factor" float,
	"rate" decimal(24,4),
	"amount" decimal(24,4),
	"warehouse" varchar(140),
	"material_request" varchar(140),
	"material_request_item" varchar(140)
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabPurchase Order_Purchase Order Item" as select * from public."tabPurchase Order Item";
create sequence public."tabpurchase receipt_seq";
create table public."tabPurchase Receipt" (
	"SR_KEY" bigint not null default nextval('public."tabpurchase receipt_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"naming_series" varchar(140),
	"supplier" varchar(140),
	"supplier_name" varchar(140),
	"transaction_date" date,
	"schedule_date" date,
	"company" varchar(140)
);
create table public."tabPurchase Receipt_Tags" ("PARENT_KEY" bigint not null references public."tabPurchase Receipt"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabPurchase Receipt_Likes" ("PARENT_KEY" bigint not null references public."tabPurchase Receipt"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabpurchase receipt item_seq";
create table public."tabPurchase Receipt Item" (
	"SR_KEY" bigint not null default nextval('public."tabpurchase receipt item_seq"') primary key,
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
	"schedule_date" date,
	"qty" float,
	"uom" varchar(140),
	"rate" decimal(24,4),
	"amount" decimal(24,4),
	"warehouse" varchar(140)
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabPurchase Receipt_Purchase Receipt Item" as select * from public."tabPurchase Receipt Item";
create sequence public."tabbin_seq";
create table public."tabBin" (
	"SR_KEY" bigint not null default nextval('public."tabbin_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"warehouse" varchar(140),
	"item_code" varchar(140),
	"stock_uom" varchar(140),
	"actual_qty" float,
	"reserved_qty" float,
	"ordered_qty" float,
	"indented_qty" float,
	"planned_qty" float,
	"reserved_qty_for_production" float,
	"projected_qty" float,
	"valuation_rate" float,
	"stock_value" float
);
create table public."tabBin_Tags" ("PARENT_KEY" bigint not null references public."tabBin"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabBin_Likes" ("PARENT_KEY" bigint not null references public."tabBin"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabemployee_seq";
create table public."tabEmployee" (
	"SR_KEY" bigint not null default nextval('public."tabemployee_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"employee_name" varchar(140),
	"gender" varchar(140),
	"date_of_birth" date,
	"date_of_joining" date,
	"date_of_retirement" date,
	"status" varchar(140),
	"company" varchar(140),
	"branch" varchar(140),
	"department" varchar(140),
	"designation" varchar(140),
	"holiday_list" varchar(140)
);
create table public."tabEmployee_Tags" ("PARENT_KEY" bigint not null references public."tabEmployee"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabEmployee_Likes" ("PARENT_KEY" bigint not null references public."tabEmployee"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabsalary structure_seq";
create table public."tabSalary Structure" (
	"SR_KEY" bigint not null default nextval('public."tabsalary structure_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"company" varchar(140),
	"is_active" varchar(140),
	"payroll_frequency" varchar(140),
	"from_date" date,
	"to_date" date
);
create table public."tabSalary Structure_Tags" ("PARENT_KEY" bigint not null references public."tabSalary Structure"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabSalary Structure_Likes" ("PARENT_KEY" bigint not null references public."tabSalary Structure"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabsalary structure employee_seq";
create table public."tabSalary Structure Employee" (
	"SR_KEY" bigint not null default nextval('public."tabsalary structure employee_seq"') primary key,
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
	"employee" varchar(140),
	"employee_name" varchar(140),
	"from_date" date,
	"to_date" date,
	"base" decimal(24,4)
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabSalary Structure_Salary Structure Employee" as select * from public."tabSalary Structure Employee";
create sequence public."tabsalary detail_seq";
create table public."tabSalary Detail" (
	"SR_KEY" bigint not null default nextval('public."tabsalary detail_seq"') primary key,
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
	"salary_component" varchar(140),
	"abbr" varchar(140),
	"amount" decimal(24,4),
	"default_amount" decimal(24,4)
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabSalary Structure_Salary Detail" as select * from public."tabSalary Detail";
-- registry A names a child table tab<Parent>_<Child>
create view public."tabSalary Slip_Salary Detail" as select * from public."tabSalary Detail";
create sequence public."tabsalary slip_seq";
create table public."tabSalary Slip" (
	"SR_KEY" bigint not null default nextval('public."tabsalary slip_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"employee" varchar(140),
	"employee_name" varchar(140),
	"company" varchar(140),
	"branch" varchar(140),
	"department" varchar(140),
	"designation" varchar(140),
	"posting_date" date,
	"start_date" date,
	"end_date" date,
	"payroll_frequency" varchar(140),
	"salary_structure" varchar(140),
	"status" varchar(140),
	"gross_pay" decimal(24,4),
	"total_deduction" decimal(24,4),
	"net_pay" decimal(24,4)
);
create table public."tabSalary Slip_Tags" ("PARENT_KEY" bigint not null references public."tabSalary Slip"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabSalary Slip_Likes" ("PARENT_KEY" bigint not null references public."tabSalary Slip"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabholiday list_seq";
create table public."tabHoliday List" (
	"SR_KEY" bigint not null default nextval('public."tabholiday list_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"holiday_list_name" varchar(140),
	"from_date" date,
	"to_date" date,
	"weekly_off" varchar(140)
);
create table public."tabHoliday List_Tags" ("PARENT_KEY" bigint not null references public."tabHoliday List"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabHoliday List_Likes" ("PARENT_KEY" bigint not null references public."tabHoliday List"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabholiday_seq";
create table public."tabHoliday" (
	"SR_KEY" bigint not null default nextval('public."tabholiday_seq"') primary key,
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
	"holiday_date" date,
	"description" text
);
-- registry A names a child table tab<Parent>_<Child>
create view public."tabHoliday List_Holiday" as select * from public."tabHoliday";

-- get_retirement_date: the date of retirement at 60 years of age (ERPNext's default)
create function public.ERP_HR_get_retirement_date(date_of_birth date) returns table (date_of_retirement varchar)
language sql as $$ select to_char(date_of_birth + interval '60 years', 'YYYY-MM-DD')::varchar $$;

insert into public."ERP_Role_Perms" (name, doctype, role, can_read, can_write, can_create, can_delete, can_submit, can_cancel, can_amend,
	can_report, can_export, can_import, can_share, can_print, can_email, can_set_user_permissions)
select 'perm-' || d || '-System Manager', d, 'System Manager', 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
from unnest(array['Material Request', 'Purchase Order', 'Purchase Receipt', 'Bin', 'Employee', 'Salary Structure', 'Salary Slip', 'Holiday List']) d;
