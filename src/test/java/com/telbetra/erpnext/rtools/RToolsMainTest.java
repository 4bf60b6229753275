/*
 * Checks the spreadsheet importer end to end. Each test writes a workbook with Apache POI into a
 * JUnit temporary directory and runs RTools_Main.main with options pointing at the test server. It
 * then logs in separately and loads the saved documents back through getdoc. Row 0 of a sheet
 * holds field names, and a ROW_TYPE column of "#" marks a row the importer must not save.
 */
package com.telbetra.erpnext.rtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.telbetra.web_min.TestServer;

/** The importer saves each sheet row (not ROW_TYPE #) through login + savedocs */
public class RToolsMainTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * The skipped-row check expects an unknown name to give an empty docs list rather than an
	 * error.
	 */
	static List<Map> getdoc(TestServer.Session s, String name) throws Exception {
		String body = s.getCmd("frappe.desk.form.load.getdoc", "doctype", "Customer", "name", name).body();
		return (List<Map>) new Gson().fromJson(body, Map.class).get("docs");
	}

	@Test
	void importsTheSheetRowsSkippingCommentRows(@TempDir File dir) throws Exception {
		// A's ROW_TYPE cell is never created, B's is an empty string and C's is "#", so both blank
		// forms must import and only C stays out.
		String[][] rows = { { "ROW_TYPE", "name", "customer_name", "customer_type" },
				{ null, "RToolsMainTest A", "RToolsMainTest A", "Company" },
				{ "#", "RToolsMainTest C", "RToolsMainTest C", "Company" },
				{ "", "RToolsMainTest B", "RToolsMainTest B", "Individual" } };
		File book = new File(dir, "book.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
			Sheet sheet = wb.createSheet("Customer");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				// Null entries create no cell at all, so the importer sees a missing cell rather
				// than an empty one.
				for (int c = 0; c < rows[r].length; c++) if (rows[r][c] != null) row.createCell(c).setCellValue(rows[r][c]);
			}
			wb.write(out);
		}
		// -fn is the file, -sn the sheet, -url the server base with a trailing slash, and -u and
		// -p the login.
		RTools_Main.main(new String[] { "-fn=" + book, "-sn=Customer", "-url=" + TestServer.BASE + "/", "-u=Administrator", "-p=admin" });

		TestServer.Session s = TestServer.Session.login();
		assertEquals("Company", getdoc(s, "RToolsMainTest A").get(0).get("customer_type"));
		Map b = getdoc(s, "RToolsMainTest B").get(0);
		assertEquals("RToolsMainTest B", b.get("customer_name"));
		assertEquals("Individual", b.get("customer_type"));
		assertTrue(getdoc(s, "RToolsMainTest C").isEmpty());
	}

	@Test
	void importsFormulaCellsAndALongText(@TempDir File dir) throws Exception {
		// 20 characters repeated 500 times give a 10,000-character value.
		String description = "A long description. ".repeat(500);
		File book = new File(dir, "items.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
			Sheet sheet = wb.createSheet("Item");
			String[] head = { "name", "item_code", "item_name", "description", "standard_rate" };
			Row row = sheet.createRow(0);
			for (int c = 0; c < head.length; c++) row.createCell(c).setCellValue(head[c]);
			row = sheet.createRow(1);
			row.createCell(0).setCellValue("RToolsMainTest Item");
			row.createCell(1).setCellValue("RToolsMainTest Item");
			// B2&" X" yields "RToolsMainTest Item X", and 2*3 below yields 6.
			row.createCell(2).setCellFormula("B2&\" X\"");
			row.createCell(3).setCellValue(description);
			row.createCell(4).setCellFormula("2*3");
			// evaluateAll stores each formula's computed result in the workbook before it is
			// written, and the assertions expect those results to be imported.
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.write(out);
		}
		RTools_Main.main(new String[] { "-fn=" + book, "-sn=Item", "-url=" + TestServer.BASE + "/", "-u=Administrator", "-p=admin" });

		String body = TestServer.Session.login().getCmd("frappe.desk.form.load.getdoc", "doctype", "Item", "name", "RToolsMainTest Item").body();
		Map item = (Map) ((List) new Gson().fromJson(body, Map.class).get("docs")).get(0);
		assertEquals("RToolsMainTest Item X", item.get("item_name"));
		assertEquals(6.0, ((Number) item.get("standard_rate")).doubleValue());
		assertEquals(description, item.get("description"));
	}

	@Test
	void unknownArgumentStops() {
		// -x is not a known option, so main is expected to throw an AssertionError whose message
		// starts with "Unknown Arg".
		AssertionError e = assertThrows(AssertionError.class, () -> RTools_Main.main(new String[] { "-sn=Customer", "-x=1" }));
		assertTrue(e.getMessage().startsWith("Unknown Arg"), e.getMessage());
	}
}
