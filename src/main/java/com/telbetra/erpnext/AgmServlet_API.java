/*
 * Serves the download_pdf GET request by turning one ERP document into a PDF. It fetches the
 * document through XTask_GetDoc, and getHtmlAndStyle renders its fields as HTML into the "html"
 * and "style" entries of a message map. doGet places that HTML and CSS into an HTML template with
 * Bootstrap and Font Awesome CSS, converts the result with iText XMLWorker into a file under
 * workspaces/, and streams that file back. Callers reach it through the static Instance.
 */
package com.telbetra.erpnext;

import com.telbetra.erpnext.objects.AgmDocBaseField;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocFieldType;
import com.telbetra.erpnext.objects.AgmDocField_ColumnBreak;
import com.telbetra.erpnext.objects.AgmDocField_SectionBreak;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.ErpBoot_Vars;
import com.telbetra.p.indent.IndentToString;
import com.telbetra.web.AgmServlet;
import com.telbetra.web.AgmUserInfo;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AgmServlet_API extends AgmServlet {
	
	private AgmServlet_API() {
		
	}

	@Override
	public boolean doGet(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		// Without a user the request is not handled, which is the same false result as an
		// unmatched URI.
		if(userInfo==null) return false;
		String URI=request.getRequestURI();

		// Only this exact URI is handled; every other path falls through to return false.
		if("/api/method/frappe.utils.print_format.download_pdf".equals(URI)) {
			
			// The template holds the ${BOOTSTRAP}, ${FONT-AWESOME}, ${HTML} and ${CSS}
			// placeholders that are filled in below.
			String html = FileUtils.readFileToString(new File(ErpNext_Vars.PROD_DIR + "download-pdf-template.html"), "UTF-8");
			String dir = ErpNext_Vars.ASSETS_DIR + "frappe/css/";
			String css_bootstrap=FileUtils.readFileToString(new File(dir+"bootstrap.css"), "UTF-8");
			String css_font_awesome=FileUtils.readFileToString(new File(dir+"font-awesome.css"), "UTF-8");
			
			
			String doctypeName = request.getParameter("doctype");
			String docName= request.getParameter("name");
			String print_format= request.getParameter("print_format");
			String no_letterhead= request.getParameter("no_letterhead");
			
			Map<String, Object> message=new LinkedHashMap<>();
			// On success message holds "html" and "style". An SQLException comes back as the
			// returned Throwable and is rethrown wrapped in an IOException.
			Throwable error = getDoc(userInfo, doctypeName, docName, print_format, no_letterhead, message);
			if (error != null) throw new IOException(error);
			
			String contentHtml=(String) message.get("html");
			String contentCss=(String) message.get("style");

			
			// String.replace swaps every literal occurrence, with no regex, so CSS text containing
			// $ or braces is inserted unchanged.
			html=html.replace("${BOOTSTRAP}", css_bootstrap);
			html=html.replace("${FONT-AWESOME}", css_font_awesome);
			html=html.replace("${HTML}", contentHtml);
			html=html.replace("${CSS}", contentCss);
			
			
			Date now=new Date();
			// Example: ERP name "x" at epoch millis 1700000000000 gives
			// print-pdf-x-1700000000000.pdf.
			String filename = "print-pdf-"+userInfo.getErpName()+"-"+now.getTime()+".pdf";
			
	
			Document document = new Document();
			// The path is relative to the process working directory, and FileOutputStream throws
			// FileNotFoundException if workspaces/ does not exist.
			FileOutputStream fos=new FileOutputStream("workspaces/"+filename);
			try {
				PdfWriter pdfWriter = PdfWriter.getInstance(document, fos);
				document.open();
				
				XMLWorkerHelper.getInstance().parseXHtml(pdfWriter, document,
						new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
				
				document.close();
	
				
			} catch (DocumentException e) {
				// A DocumentException is only printed; execution continues and the file is still
				// sent below.
				e.printStackTrace();
			} finally {
				// The stream is closed in finally, whether or not conversion succeeded, so the
				// file can be reopened for reading.
				fos.close();
			}
			
			
			
			// The content type is set before any body bytes are copied, because headers cannot
			// change once the response is committed.
			response.setContentType("application/pdf");
			try (InputStream in=new FileInputStream(new File("workspaces/"+filename))) {
				IOUtils.copy(in, response.getOutputStream());
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return true;
		}
		
		

		return false;
	}

	@Override
	public boolean doPost(AgmUserInfo userInfo, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		// POST is never handled by this servlet.
		return false;
	}

	/**
	 * Returns null on success or the caught SQLException. An IOException, or an Error such as
	 * AssertionError, still propagates to the caller.
	 */
	private Throwable getDoc(AgmUserInfo login, String doctypeName, String docName, String print_format, String no_letterhead, Map<String,Object> message) throws IOException {
		Throwable ans = null;
		try {
			getDoc_throwException(login, doctypeName, docName, print_format, no_letterhead, message);
		} catch (SQLException e) {
			ans = e;
		}
		return ans;
	}

	private void getDoc_throwException(AgmUserInfo login, String doctypeName, String docName, String print_format, String no_letterhead, Map<String,Object> message) throws IOException, SQLException
	{
		// Communications, permissions and assignments are switched off because only the document's
		// field values are printed.
		GetDoc_Options options = new GetDoc_Options();
		options.get_docinfo_communications=false;
		options.get_docinfo_permissions=false;
		options.get_docinfo_assignments=false;

		Map<String,Object> doc=new LinkedHashMap<>();
		com.telbetra.erpnext.services.XTask_GetDoc.Instance.getJson_throwException(login, doctypeName, docName, options, doc);
		// Only the first entry of "docs" is rendered; an empty list throws
		// IndexOutOfBoundsException.
		List<Map> docs = (List) doc.get("docs");

		getHtmlAndStyle(login, docs.get(0), print_format, no_letterhead, message);
	}
	
	/**
	 * Shared singleton; the private constructor leaves this as the only instance.
	 */
	public static AgmServlet_API Instance= new AgmServlet_API();

	
	
	/**
	 * Builds the printable HTML for one document map by walking its doctype's fields in
	 * declaration order. It puts that HTML under "html" and the shared print CSS under "style" in
	 * message.
	 */
	@SuppressWarnings("unchecked")
	public void getHtmlAndStyle(AgmUserInfo login, Map<String, Object> doc_as_map, String print_format, String no_letterhead, Map<String, Object> message) throws IOException, SQLException {
		String docName=(String) doc_as_map.get("name");
		// A missing name raises AssertionError, which getDoc does not catch.
		if(docName==null) throw new AssertionError("Name is required.");
		
		// The organization is looked up by the user's schema name and is used only for currency
		// formatting.
		ErpNext_Organization org = ErpNext_Vars.companies.get(login.getSchemaName());

		String doctypeName = (String) doc_as_map.get("doctype");
		
		
		AgmDocType doctype= ErpNext_Vars.getDocType(doctypeName, null);
		if(doctype==null) throw new AssertionError("Unknown DocType="+doctypeName);		
		
		
		message.put("style", ErpBoot_Vars.Instance.print_css);
		
		

		IndentToString indent = new IndentToString();
		
		// Each opening div printed with 1 is later closed by a "</div>" printed with -1, so
		// nesting stays balanced.
		indent.print("<div class=\"page-break\">",1);
		indent.print("<div id=\"header-html\" class=\"hidden-pdf\" >",1);
		indent.print("<div class=\"print-heading\">",1);
		indent.print("<h2>"+escapeHtml(doctypeName)+"<br/>");
		indent.print("<small>"+escapeHtml(docName)+"</small>");
		indent.print("</h2>");
		indent.print("</div>",-1);
		indent.print("</div>",-1);
		indent.print("<div id=\"footer-html\" class=\"visible-pdf\">",1);
		indent.print("<p class=\"text-center small page-number visible-pdf\">");
		indent.print("Page <span class=\"page\"></span> of <span class=\"topage\"></span>");
		indent.print("</p>");
		indent.print("</div>",-1);
		
		// These flags record whether a row div and a column div are currently open. Each break
		// field closes or opens divs based on them.
		boolean has_section = false;
		boolean has_column = false;
		
		
		for(Map.Entry<String,AgmDocBaseField> entry: doctype.fields.entrySet()) 
		{
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();
		
			// system fields (creation, owner, docstatus, ...) are not printed
			boolean is_system = false;
			if(baseField instanceof AgmDocField) {
				AgmDocField docfield=(AgmDocField) baseField;
				
				if(	docfield.getType()==AgmDocFieldType.creation 
					|| docfield.getType()==AgmDocFieldType.modified 
					|| docfield.getType()==AgmDocFieldType.modified_by
					|| docfield.getType()==AgmDocFieldType.owner 
					|| docfield.getType()==AgmDocFieldType.name 
					|| docfield.getType()==AgmDocFieldType.docstatus
				) {
					is_system = true;
				}else {
					is_system = false;
				}
			}
			
			if(!is_system ) {
				// A column break closes an open column and then opens a new one. When no column is
				// open and no section exists, it opens a row first. Example: [A, ColumnBreak, B]
				// puts A in a column with no row, then B in a second column.
				if(baseField instanceof AgmDocField_ColumnBreak) {
					if(has_column) {
						indent.print("</div>",-1);
					}else if(!has_section) {
						indent.print("<div class=\"row section-break\">",1);
						has_section = true;
					}
					indent.print("<div class=\"col-xs-6 column-break\">",1);
					has_column = true;

					continue;
					
				}else if(baseField instanceof AgmDocField_SectionBreak) {
					if(has_column) {
						indent.print("</div>",-1);
						has_column = false;
					}
					if(has_section) {
						indent.print("</div>",-1);
					}	
					indent.print("<div class=\"row section-break\">",1);
					has_section = true;
					continue;
				}else if(baseField instanceof AgmDocField) {
					Object value = doc_as_map.get(key);
					// Null values are skipped entirely, label included. The first non-null field
					// opens a column if none is open.
					if(value!=null) {
						if(!has_column) {
							indent.print("<div class=\"col-xs-6 column-break\">",1);
							has_column = true;
						}
					
						AgmDocField docfield=(AgmDocField) baseField;
					
						if("Check".equals(docfield.getDatatype())) {
							// Check values are read as Double, so 1.0 shows the check icon and 0.0
							// shows an empty cell.
							Double checkValue=(Double) value;
							indent.print("<div class=\"row  data-field\" data-fieldname=\""+key+"\" data-fieldtype=\""+"Check"+"\">",1);
							indent.print("<div class=\"col-xs-9 text-right\">",1);
							indent.print("<label>"+docfield.label+"</label>");
							indent.print("</div>",-1);
							if(checkValue.intValue()==1) {
								indent.print("<div class=\"col-xs-3 text-right value\"><i class=\"fa fa-check\"></i></div>");
							}else {
								indent.print("<div class=\"col-xs-3 text-right value\"></div>");
							}
							indent.print("</div>",-1);
						}else if("Currency".equals(docfield.getDatatype())) {
							indent.print("<div class=\"row  data-field\" data-fieldname=\""+key+"\" data-fieldtype=\""+"Check"+"\">",1);
							indent.print("<div class=\"col-xs-5 text-right\">",1);
							indent.print("<label>"+docfield.label+"</label>");
							indent.print("</div>",-1);
							// The currency value is formatted by the organization's currencyFormat
							// rather than printed as raw text.
							indent.print("<div class=\"col-xs-7 text-right value\">"+org.currencyFormat.format(value)+"</div>");
							indent.print("</div>",-1);
							
						}else {
							indent.print("<div class=\"row data-field\" data-fieldname=\""+key+"\" data-fieldtype=\""+docfield.getDatatype()+"\">",1);
							indent.print("<div class=\"col-xs-5 text-right\">",1);
							indent.print("<label>"+docfield.label+"</label>");
							indent.print("</div>",-1);
							// All other types are printed through String.valueOf and escaped.
							indent.print("<div class=\"col-xs-7 value\">"+escapeHtml(String.valueOf(value))+"</div>");
							indent.print("</div>",-1);
						}
					}
				}
			}
		}
		
		// Closes any column and row still open, then the outer page-break div.
		if(has_column) {
			indent.print("</div>",-1);
			has_column = false;
		}
		if(has_section) {
			indent.print("</div>",-1);
			has_section = false;
		}
		indent.print("</div>",-1);
			
		

		message.put("html", indent.getString());		
	}

	/**
	 * Escapes the five HTML-special characters. Example: a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null argument throws NullPointerException.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
