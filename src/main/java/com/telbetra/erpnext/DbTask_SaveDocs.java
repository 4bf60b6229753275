/*
 * Saves a message that carries a "docs" list and a "docinfo" map. Each doc is inserted or updated
 * in the doctype's table, depending on whether its name already exists, and then the doctype's
 * after-insert or after-update hook runs. When options.save_onload is set, the contacts under
 * __onload.contact_list are saved through the doctype's Contact relationship. After all docs are
 * saved, each communication in docinfo is stored through DbTask_Common. The action stays null, so
 * every row is saved with docstatus 0.
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;
import com.telbetra.web.AgmUserInfo;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DbTask_SaveDocs {

	private DbTask_SaveDocs() {
	}

	public static void getDoc(AgmUserInfo login, DbHandle handle, AgmDocType doctype,
			Map<String, Object> msgDoc, DbTask_SaveDocs_Options options) throws SQLException {
		AgmDocType_Relationship rel_contact = doctype.getFirstRelationshipByName("Contact");
		doctype.getFirstRelationshipByName("Address");
		doctype.getFirstRelationshipByName("DocField");
		doctype.getFirstRelationshipByName("DocPerm");
		@SuppressWarnings("unchecked")
		List<Map> docs = (List<Map>) msgDoc.get("docs");
		Map doc;
		String name;
		int exist;
		String action = null;
		for (@SuppressWarnings("rawtypes")
		Map _doc : docs) {
			doc = _doc;

			name = (String) doc.get("name");
			if (name == null) {
				// Every doc must carry a name, because it is the key for the existence check.
				throw new AssertionError();
			}

			exist = FErpDatasource.Instance.checkDocExists(handle, login.getSchemaName(), doctype,
					name);
			DbTask_Result dbTask_Result = new DbTask_Result();

			if (exist == 0) {
				DbTask_Operation.Instance.doInsertDocEntry(login, handle, doctype, doc, action,
						dbTask_Result);
				doctype.doAfterInsert(handle, login.getSchemaName(), dbTask_Result);
			} else {
				DbTask_Operation.Instance.doUpdateDocEntry(login, handle, doctype, doc, action);
				// old_name is filled only on the update path; on insert the hook gets new_name
				// instead.
				dbTask_Result.old_name = name;
				doctype.doAfterUpdate(handle, login.getSchemaName(), dbTask_Result);
			}

			if (options.save_onload) {
				Map __onload = (Map) doc.get("__onload");
				if (__onload != null) {
					List<Map> __onload_contact_list = (List<Map>) __onload.get("contact_list");
					if (__onload_contact_list != null) {
						// A contact list requires the doctype to have a Contact relationship.
						if (rel_contact == null) {
							throw new AssertionError();
						}
						for (Map contact : __onload_contact_list) {
							DbTask_Operation.Instance.doDoc_Assoc(login, handle, rel_contact, contact, null);
						}
					}
				}
			}
		}

		// msgDoc must contain docinfo with a communications list.
		Map docinfo = (Map) msgDoc.get("docinfo");
		List<Map> communications = (List<Map>) docinfo.get("communications");
		for (Map<String,Object> communication : communications) {
			DbTask_Common.Instance.doDoc_Comm(login, handle, communication);
		}

	}

	public static DbTask_SaveDocs Instance = new DbTask_SaveDocs();

}
