update "ERP_User_ReportView" set filters = ? where userid = ? and doctype = ?
