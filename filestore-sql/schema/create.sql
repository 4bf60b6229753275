-- Creates the database telbetra afresh with its schema and data:
--   psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -f filestore-sql/schema/create.sql
drop database if exists telbetra with (force);
create database telbetra;
\c telbetra
\ir core.sql
\ir masters.sql
\ir documents.sql
\ir collaboration.sql
\ir erpnext.sql
\ir desk.sql
