select filters from "ERP_User_ReportView" where userid = ? and doctype = ?
