/*
 * Loads one sheet of an Excel workbook and saves each data row to a server as a document. main
 * reads -key=value options and calls doIt, which opens the workbook with Apache POI, logs in
 * through RTools_Session, and wraps ProcessObj so that kept rows get a doctype and are saved.
 * doSheet reads row 0 as column names. doSheet_doContent then turns each later row into an Obj
 * keyed by those names and hands it to the wrapped ProcessObj. Login happens before the sheet is
 * read, since every save reuses the session cookies.
 */
package com.telbetra.erpnext.rtools;

import com.telbetra.core.Global_Vars;
import com.telbetra.core.Obj;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class RTools_Main {
	private static void doIt(String filename, String sheetName,
			String doctypeName,

			/* connect */
			String url, String usr, String pwd) throws InvalidFormatException, IOException {
		InputStream file_in = new FileInputStream(filename);
		Workbook wb = WorkbookFactory.create(file_in);

		// connect to server
		final RTools_Session s = new RTools_Session(url);
		s.connect(usr, pwd);
		// Runs the base filter first. Rows it keeps get the doctype and are saved at once, and a
		// failed save is only printed, so the remaining rows still go out.
		ProcessObj po = new ProcessObj() {
			@Override
			public Obj doProcess(Obj obj) {
				Obj ans = super.doProcess(obj);

				/* save ans */
				if (ans != null) {
					ans.put("doctype", doctypeName);

					/* push it to the server */
					String json = Global_Vars.gson.toJson(ans);
					System.out.println("--->>> " + json);

					try {
						s.save(ans);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return ans;
			}
		};

		doSheet(wb, sheetName, po);
	}

	/**
	 * Returns the text after the prefix, or null when the argument lacks it; for example,
	 * getArg("-sn=Items", "-sn=") gives "Items".
	 */
	private static String getArg(String arg, String key) {
		String ans = null;
		if (arg.startsWith(key)) {
			ans = arg.substring(key.length());
		}
		return ans;
	}

	public static void main(String[] args) {
		try {
			// sample cmd line:
			// -fn=./abcd.xlsx -sn=erp.example
			// -url=https://erp.example/
			// -u=Administrator -p=<password>
			String filename = null;
			String sheetName = null;
			String url = null;
			String usr = null;
			String pwd = null;
			// Each option may repeat, and the last one wins. Anything unmatched throws
			// AssertionError, which the catches below do not handle.
			for (String arg : args) {
				String value = null;
				if ((value = getArg(arg, "-fn=")) != null) {
					filename = value;
				} else if ((value = getArg(arg, "-filename=")) != null) {
					filename = value;
				} else if ((value = getArg(arg, "-sn=")) != null) {
					sheetName = value;
				} else if ((value = getArg(arg, "-sheetname=")) != null) {
					sheetName = value;
				} else if ((value = getArg(arg, "-url=")) != null) {
					url = value;
				} else if ((value = getArg(arg, "-u=")) != null) {
					usr = value;
				} else if ((value = getArg(arg, "-usr=")) != null) {
					usr = value;
				} else if ((value = getArg(arg, "-p=")) != null) {
					pwd = value;
				} else if ((value = getArg(arg, "-pwd=")) != null) {
					pwd = value;
				} else {
					throw new AssertionError("Unknown Arg: " + arg);
				}
			}
			// The sheet name doubles as the doctype, so the sheet must be named after the target
			// document type; options never given are passed as null.
			doIt(filename, sheetName, sheetName, url, usr, pwd);

		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void doSheet(Workbook wb, String sheetName,
			ProcessObj processObj) {
		Vector<String> columnNames = new Vector<String>();

		System.out.println("--- Reading: " + sheetName);
		/* prepare column names */
		Sheet sheet = wb.getSheet(sheetName);
		// Row 0 must exist and hold the headers. Reading stops at the first missing or empty
		// header cell, so columns after a gap are ignored.
		Row row = sheet.getRow(0);
		int colEnd = row.getLastCellNum();
		for (int i = 0; i < colEnd; i++) {
			Cell cellC = row.getCell(i);
			if (cellC == null) {
				break;
			}
			String columnName = cellC.getStringCellValue();
			if (columnName.length() == 0) {
				break;
			}

			// Because the loop stops at the first gap, i always equals the current size, so this
			// insert appends.
			columnNames.add(i, columnName);
		}

		doSheet_doContent(sheet, sheetName, columnNames, processObj);
	}

	private static void doSheet_doContent(Sheet sheet, String sheetName,
			Vector<String> columnNames,
			ProcessObj processObj) {
		Row row;
		// Data starts below the header and ends at the first undefined row.
		int rowNo = 1;
		while (true) {
			row = sheet.getRow(rowNo);
			if (row == null) {
				break;
			}
			rowNo++;

			/* new row */
			Obj rowObj = new Obj();

			for (int i = 0; i < columnNames.size(); i++) {
				String columnName = columnNames.get(i);
				if (columnName == null) {
					throw new AssertionError();
				}

				Cell cell = row.getCell(i);
				// A missing cell still yields the key with a null value, while a present but blank
				// cell leaves the key out.
				if (cell == null) {
					rowObj.put(columnName, null);
					continue;
				}

				int cellType = cell.getCellType();
				if (cellType == Cell.CELL_TYPE_FORMULA) {
					// a formula is read by the type of its cached result
					cellType = cell.getCachedFormulaResultType();
				}
				if (cellType == Cell.CELL_TYPE_NUMERIC) {
					// Date-formatted numbers become text via Global_Vars.sdf_timestamp; other
					// numbers stay Double, so 5 arrives as 5.0.
					if (DateUtil.isCellDateFormatted(cell)) {
						Date value = cell.getDateCellValue();

						System.out.println("--->>> data=" + value);
						rowObj.put(columnName, Global_Vars.sdf_timestamp.format(value));
					} else {
						Double dValue = cell.getNumericCellValue();
						rowObj.put(columnName, dValue);
					}
				} else if (cellType == Cell.CELL_TYPE_STRING) {
					String value = cell.getStringCellValue();
					rowObj.put(columnName, value);
				} else if (cellType == Cell.CELL_TYPE_FORMULA) {
					String sValue = cell.getStringCellValue();
					rowObj.put(columnName, sValue);
				} else if (cellType == Cell.CELL_TYPE_BLANK) {
					// blank cells are left out of the row object
				} else if (cellType == Cell.CELL_TYPE_BOOLEAN) {
					boolean value = cell.getBooleanCellValue();
					rowObj.put(columnName, value);
				} else if (cellType == Cell.CELL_TYPE_ERROR) {
					System.out.println("--->>> cellType: " + cellType + "=CELL_TYPE_ERROR.");
					// The error code is stored as its Excel text, such as "#DIV/0!".
					String value = FormulaError.forInt(cell.getErrorCellValue()).getString();
					rowObj.put(columnName, value);
				} else {
					throw new AssertionError();
				}
			}

			/* process rowObj */
			processObj.doProcess(rowObj);
		}
	}

}
