-- Master data doctypes shared by several jobs (customers, suppliers, their addresses and contacts, accounts, warehouses, items).
create sequence public."tabcustomer_seq";
create table public."tabCustomer" (
	"SR_KEY" bigint not null default nextval('public."tabcustomer_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"naming_series" varchar(140),
	"customer_name" varchar(140),
	"customer_type" varchar(140),
	"customer_group" varchar(140),
	"territory" varchar(140),
	"default_currency" varchar(140),
	"default_price_list" varchar(140),
	"tax_id" varchar(140),
	"disabled" int,
	"customer_primary_address" varchar(140),
	"customer_primary_contact" varchar(140),
	"mobile_no" varchar(140),
	"email_id" varchar(140)
);
create table public."tabCustomer_Tags" ("PARENT_KEY" bigint not null references public."tabCustomer"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabCustomer_Likes" ("PARENT_KEY" bigint not null references public."tabCustomer"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabsupplier_seq";
create table public."tabSupplier" (
	"SR_KEY" bigint not null default nextval('public."tabsupplier_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"naming_series" varchar(140),
	"supplier_name" varchar(140),
	"supplier_type" varchar(140),
	"default_currency" varchar(140),
	"default_price_list" varchar(140),
	"tax_id" varchar(140),
	"disabled" int
);
create table public."tabSupplier_Tags" ("PARENT_KEY" bigint not null references public."tabSupplier"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabSupplier_Likes" ("PARENT_KEY" bigint not null references public."tabSupplier"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabaddress_seq";
create table public."tabAddress" (
	"SR_KEY" bigint not null default nextval('public."tabaddress_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	parent varchar(140),
	parenttype varchar(140),
	parentfield varchar(140),
	"address_title" varchar(140),
	"address_type" varchar(140),
	"address_line1" varchar(140),
	"address_line2" varchar(140),
	"city" varchar(140),
	"state" varchar(140),
	"country" varchar(140),
	"pincode" varchar(140),
	"email_id" varchar(140),
	"phone" varchar(140),
	"is_primary_address" int,
	"is_shipping_address" int,
	"customer" varchar(140),
	"supplier" varchar(140)
);
create table public."tabAddress_Tags" ("PARENT_KEY" bigint not null references public."tabAddress"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabAddress_Likes" ("PARENT_KEY" bigint not null references public."tabAddress"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabcontact_seq";
create table public."tabContact" (
	"SR_KEY" bigint not null default nextval('public."tabcontact_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	parent varchar(140),
	parenttype varchar(140),
	parentfield varchar(140),
	"first_name" varchar(140),
	"last_name" varchar(140),
	"email_id" varchar(140),
	"phone" varchar(140),
	"mobile_no" varchar(140),
	"is_primary_contact" int,
	"status" varchar(140),
	"customer" varchar(140),
	"supplier" varchar(140)
);
create table public."tabContact_Tags" ("PARENT_KEY" bigint not null references public."tabContact"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabContact_Likes" ("PARENT_KEY" bigint not null references public."tabContact"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabaccount_seq";
create table public."tabAccount" (
	"SR_KEY" bigint not null default nextval('public."tabaccount_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"account_name" varchar(140),
	"parent_account" varchar(140),
	"is_group" int,
	"company" varchar(140),
	"root_type" varchar(140),
	"report_type" varchar(140),
	"account_currency" varchar(140),
	"account_type" varchar(140),
	"tax_rate" float,
	"freeze_account" varchar(140),
	"balance_must_be" varchar(140),
	"lft" int,
	"rgt" int,
	"old_parent" varchar(140)
);
create table public."tabAccount_Tags" ("PARENT_KEY" bigint not null references public."tabAccount"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabAccount_Likes" ("PARENT_KEY" bigint not null references public."tabAccount"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabwarehouse_seq";
create table public."tabWarehouse" (
	"SR_KEY" bigint not null default nextval('public."tabwarehouse_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"warehouse_name" varchar(140),
	"is_group" int,
	"parent_warehouse" varchar(140),
	"company" varchar(140),
	"account" varchar(140),
	"disabled" int,
	"lft" int,
	"rgt" int,
	"old_parent" varchar(140)
);
create table public."tabWarehouse_Tags" ("PARENT_KEY" bigint not null references public."tabWarehouse"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabWarehouse_Likes" ("PARENT_KEY" bigint not null references public."tabWarehouse"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabitem_seq";
create table public."tabItem" (
	"SR_KEY" bigint not null default nextval('public."tabitem_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"naming_series" varchar(140),
	"item_code" varchar(140),
	"item_name" varchar(140),
	"item_group" varchar(140),
	"stock_uom" varchar(140),
	"is_stock_item" int,
	"disabled" int,
	"description" text,
	"standard_rate" decimal(24,4),
	"valuation_rate" decimal(24,4),
	"last_purchase_rate" float,
	"default_warehouse" varchar(140),
	"brand" varchar(140)
);
create table public."tabItem_Tags" ("PARENT_KEY" bigint not null references public."tabItem"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabItem_Likes" ("PARENT_KEY" bigint not null references public."tabItem"("SR_KEY") on delete cascade, "like" varchar(140) not null);
create sequence public."tabgl entry_seq";
create table public."tabGL Entry" (
	"SR_KEY" bigint not null default nextval('public."tabgl entry_seq"') primary key,
	docstatus int not null default 0,
	name varchar(140) not null unique,
	owner varchar(140),
	owner_org varchar(64) default 'public',
	creation timestamp default now(),
	modified timestamp default now(),
	modified_by varchar(140),
	"posting_date" date,
	"account" varchar(140),
	"party_type" varchar(140),
	"party" varchar(140),
	"cost_center" varchar(140),
	"debit" decimal(24,4),
	"credit" decimal(24,4),
	"account_currency" varchar(140),
	"debit_in_account_currency" decimal(24,4),
	"credit_in_account_currency" decimal(24,4),
	"against" text,
	"against_voucher_type" varchar(140),
	"against_voucher" varchar(140),
	"voucher_type" varchar(140),
	"voucher_no" varchar(140),
	"remarks" text,
	"is_opening" varchar(140),
	"fiscal_year" varchar(140),
	"company" varchar(140)
);
create table public."tabGL Entry_Tags" ("PARENT_KEY" bigint not null references public."tabGL Entry"("SR_KEY") on delete cascade, tag varchar(140) not null);
create table public."tabGL Entry_Likes" ("PARENT_KEY" bigint not null references public."tabGL Entry"("SR_KEY") on delete cascade, "like" varchar(140) not null);
