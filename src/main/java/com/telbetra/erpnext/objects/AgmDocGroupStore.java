/*
 * Builds the doctype group registry. load walks every subdirectory of DOCTYPES_DIR, reads its
 * getdoctype.json and passes it to loadJson. loadJson creates one AgmDocGroup named after the
 * directory, adds every doc in the file as a doctype of that group, and registers the group.
 * Doctypes themselves are parsed later, on demand, by AgmDocGroup.load.
 */
package com.telbetra.erpnext.objects;

import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.utils.ErpNext_Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AgmDocGroupStore {
	private AgmDocGroupStore() {}
	/**
	 * Single shared instance; the private constructor keeps other code from creating more.
	 */
	public static AgmDocGroupStore Instance = new AgmDocGroupStore();
	
	protected void loadJson(Gson gson, String docgroupName, String json) {
		Map ans = (Map)gson.fromJson(json, Object.class);
		List docs = (List)ans.get("docs");
		
		AgmDocGroup docGroup = null;
		
		for (Object doc : docs) {
			// Find the doc named after the group.
			Map dt = (Map)doc;
			String doc_module = (String)dt.get("module");
			String doc_name = (String)dt.get("name");
			// The doc whose name equals the directory name supplies the group's module; the second
			// pass then adds every doc, this one included.
			if (docgroupName.equals(doc_name)) {
				docGroup = new AgmDocGroup(doc_module, doc_name);
				break;
			}
		}
		for (Object doc : docs) {
			Map dt = (Map)doc;
			String doc_module = (String)dt.get("module");
			String doc_name = (String)dt.get("name");
			String doc_document_type = (String)dt.get("document_type");
			docGroup.addDocType(doc_module, doc_name, doc_document_type);
		}
		docGroup.register();
	}
	
	public void load() throws IOException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		String DOCTYPES_DIR = ErpNext_Vars.DOCTYPES_DIR;
		int loaded_counter = 0;
		
		System.out.println("--- Loading doctypes from "+DOCTYPES_DIR);
		List<String> dirs = new ArrayList<>();
		ErpNext_Utils.getDirs(new File(DOCTYPES_DIR), dirs);
		for (String dir : dirs) {
			String json = FileUtils.readFileToString(new File(DOCTYPES_DIR+"/"+dir+"/getdoctype.json"), StandardCharsets.UTF_8);
			// An empty file is skipped and not counted; a missing file throws and ends the whole
			// load.
			if (json.length() == 0) {
				System.out.println("===== EMPTY =====");
				continue;
			}
			this.loadJson(gson, dir, json);
			loaded_counter++;
		}
		System.out.println("--- "+loaded_counter+" docgroup(s) loaded.");
	}

}
