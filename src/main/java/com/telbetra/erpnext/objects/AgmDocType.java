/*
 * Describes one document type: how its table is named, which fields and relationships it has, and
 * the hooks run around inserts, updates and reads. The constructor adds the standard bookkeeping
 * fields, and later addField, addRelationship and setSearchFields calls add the rest.
 * resolveRelationship then links each relationship to its target doctype through ErpNext_Vars.
 * Before an insert, doBeforeInsert may replace the local name with a title value, and doWriteFS
 * moves oversized text fields into files under Global_Vars.FS_DIR. After a read,
 * getObjectFromDb_Finalize calls doReadFS to put them back. Both registries keep insertion order,
 * so iterating them follows the order in which entries were added.
 */
package com.telbetra.erpnext.objects;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.DbTask_Result;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.FSQL;
import com.telbetra.web.AgmUserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AgmDocType
{
    private String name;
    public  String docname;
    protected String tableName;
    public String module;
    protected String title_field;
    protected String autoname;
    protected String search_fields;
    /**
     * Split form of search_fields, kept in step by setSearchFields; it is null whenever
     * search_fields is null.
     */
    protected String search_fields_as_array[];

    public Boolean is_single_type = false;
    public Boolean has_field_assign = true;
    public Boolean has_field_comments = true;
    public Boolean has_field_liked_by = true;
    public Boolean has_field_user_tags = true;

    /**
     * Fields keyed by name; the seven standard fields added by the constructor always come first
     * when iterating.
     */
    public Map<String, AgmDocBaseField> fields = new LinkedHashMap<String, AgmDocBaseField>();
    /**
     * Relationships keyed by fieldname plus "|" plus doctypeName, so one field may point at
     * several doctypes.
     */
    public Map<String, AgmDocType_Relationship> relationships = new LinkedHashMap<String, AgmDocType_Relationship>();

    /**
     * Set once resolveRelationship completes; after that every call returns at once, so
     * relationships added later are never resolved by it.
     */
    private boolean relationship_resolved = false;

    /**
     * Registers docstatus, name, owner, owner_org, creation, modified and modified_by through
     * addField. creation and modified take their datatype and default from FSQL.Instance, so that
     * instance has to be available before any doctype is built.
     */
    public AgmDocType(String module,  String docname,  String tableName)
    {
        this.module    = module;
        this.docname   = docname;
        this.tableName = tableName;

        // --- Keys
        addField(new AgmDocField("docstatus", "Document Status", "int", null)
            .setDbDatatype("int")
            .setType(AgmDocFieldType.docstatus)
            .setNullable(false)
        );

        addField(new AgmDocField("name", "name")
            .setType(AgmDocFieldType.name)
            .setNullable(false)
        );

        addField(new AgmDocField("owner", "Created By")
            .setType(AgmDocFieldType.owner)
            .setNullable(false)
        );

        addField(new AgmDocField("owner_org", "Organization")
            .setType(AgmDocFieldType.owner_org)
        );

        addField(new AgmDocField("creation", "Created On",         "datetime", null)
            .setDbDatatype(FSQL.Instance.getDatatypeDatetime())
            .setType(AgmDocFieldType.creation)
            .setNullable(false)
            .setDefaultExpr(FSQL.Instance.getFunctionTimestamp())
        );

        addField(new AgmDocField("modified", "Last Modified On", "datetime", null)
            .setDbDatatype(FSQL.Instance.getDatatypeDatetime())
            .setType(AgmDocFieldType.modified)
            .setNullable(false)
            .setDefaultExpr(FSQL.Instance.getFunctionTimestamp())
        );

        addField(new AgmDocField("modified_by", "Last Modified By")
            .setType(AgmDocFieldType.modified_by)
            .setNullable(false)
            .setDefaultExpr(FSQL.Instance.getFunctionCurrentUser())
        );
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String newName)
    {
        this.name = newName;
    }

    /**
     * Replaces ${sn} with the schema and ${tn} with the bare table name, adding no quotes. For
     * example, format "${sn}.${tn}_log" with schema "acme" and table "tabItem" gives
     * acme.tabItem_log. A null format falls back to the quoted getTableName form.
     */
    public String getTableNameFormat(String format,  String schemaName)
    {
        if(format == null)
            return getTableName(schemaName);
        return format
            .replace("${sn}", schemaName)
            .replace("${tn}", tableName);
    }

    /**
     * Same quoted form as getTableName(String), with the schema taken from the logged-in user's
     * info.
     */
    public String getTableName(AgmUserInfo login)
    {
        String schemaName = login.getSchemaName();
        return schemaName + ".\"" + this.tableName + "\"";
    }

    /**
     * Only the table part is quoted: schema "acme" and table "tabItem" give acme."tabItem", so the
     * schema name must already be usable as written.
     */
    public String getTableName(String schemaName)
    {
        return schemaName + ".\"" + this.tableName + "\"";
    }

    /**
     * The suffix goes inside the quotes, so suffix "_Seen" gives acme."tabItem_Seen", the quoted,
     * schema-qualified counterpart of getTableSeen_Name.
     */
    public String getTableName(String schemaName, String suffix)
    {
        return schemaName + ".\"" + this.tableName + suffix + "\"";
    }

    public void setTitleField(String title_field)
    {
        this.title_field = title_field;
    }

    public String getTitleField()
    {
        return this.title_field;
    }

    public void setAutoname(String autoname)
    {
        this.autoname = autoname;
    }

    public String getAutoname()
    {
        return this.autoname;
    }

    public String[] getSearchFields()
    {
        return this.search_fields_as_array;
    }

    /**
     * Splits on commas without trimming. "title,status" gives "title" and "status", while "title,
     * status" leaves a leading space in " status".
     */
    public void setSearchFields(String new_search_fields)
    {
        this.search_fields = new_search_fields;

        if(this.search_fields == null) {
            this.search_fields_as_array = null;

        } else {
            this.search_fields_as_array = this.search_fields.split(",");

        }
    }

    /**
     * Returns the first split entry, or null when no search fields were set.
     */
    public String getFirstSearchField()
    {
        if(this.search_fields_as_array == null) {
            return null;
        }

        if(this.search_fields_as_array.length == 0) {
            return null;
        }

        return this.search_fields_as_array[0];
    }

    /**
     * Fills in docType on each relationship that lacks one, looking it up through
     * ErpNext_Vars.getDocType by doctypeName and, when present, docgroupName. A missing
     * doctypeName with no group, or a lookup that returns null, throws AssertionError. The flag
     * then stays false, so a later call retries only the relationships still unresolved.
     */
    public void resolveRelationship()
    {
        if(this.relationship_resolved) {
            return;
        }

        // --- Main loop
        System.out.println("--- DocType( " + this.docname + " ) resolving relationships.");
        for(Map.Entry<String, AgmDocType_Relationship> entry: this.relationships.entrySet())
        {
            AgmDocType_Relationship relationship = entry.getValue();

            // --- already resolved
            if(relationship.docType != null)
                continue;

            // --- get docType
            if(relationship.docgroupName == null) {
                // Both relationship constructors reject a null docTypeName, so this fires only if
                // the public field was cleared after construction.
                if(relationship.doctypeName == null) {
                    System.out.println("--- fieldname: " + relationship.fieldname);
                    System.out.println("--- name: " + relationship.name);
                    System.out.println("--- docgroupName: " + relationship.docgroupName);
                    System.out.println("--- doctypeName: " + relationship.doctypeName);
                    throw new AssertionError();
                }

                relationship.docType = ErpNext_Vars.getDocType(relationship.doctypeName, null);

            } else {
                relationship.docType = ErpNext_Vars.getDocType(relationship.doctypeName, relationship.docgroupName);

            }

            // --- finish
            if(relationship.docType == null) {
                throw new AssertionError();
            }
        }

        relationship_resolved = true;
    }

    /**
     * Bare, unquoted name with "_Seen" appended, such as tabItem_Seen; getTableName(schema,
     * "_Seen") gives the quoted, schema-qualified form.
     */
    public String getTableSeen_Name()
    {
        return this.tableName + "_Seen";
    }

    public String getDocTypeAsJson()
    {
        // --- JSON
        return null;
    }

    public String getDocAsJson(String newName,  Gson gson)
    {
        // --- JSON
        return null;
    }

    /**
     * Rejects the reserved name "_assign". A repeated "owner" keeps the existing field and only
     * copies over the new label, and the cast requires both fields to be AgmDocField. Any other
     * repeat is dropped silently when ErpNext_Vars.ignore_duplicate_docfield is set and throws
     * AssertionError otherwise.
     */
    public void addField(AgmDocBaseField field)
    {
        if("_assign".equals(field.name)) {
            throw new AssertionError("Reserved field name used : " + field.name);
        }

        if(this.fields.containsKey(field.name)) {

            // --- owner: keep the existing field, take over the new label
            if("owner".equals(field.name)) {
                AgmDocField old_field = (AgmDocField)this.fields.get("owner");
                old_field.label = ((AgmDocField)field).label;
                return;
            }

            // --- ignore or error
            if(ErpNext_Vars.ignore_duplicate_docfield) {
                return;
            } else {
                throw new AssertionError("Duplicate key: " + field.name);
            }
        }

        this.fields.put(field.name, field);
    }

    /**
     * Scans in insertion order over AgmDocField entries only and returns the first exact,
     * case-sensitive label match, or null.
     */
    public AgmDocField getFieldByLabel(String target_label)
    {
        for(AgmDocBaseField f: this.fields.values())
        {
            if(!(f instanceof AgmDocField))
                continue;
            AgmDocField field = (AgmDocField)f;

            if(target_label.equals(field.label))
                return field;
        }

        return null;
    }

    /**
     * Bulk form of addField for subclasses, but stricter: every duplicate throws, owner included,
     * and the ignore flag is not consulted.
     */
    protected void addDocKeys(AgmDocField fields[])
    {
        for(AgmDocField fd: fields)
        {
            if("_assign".equals(fd.name)) {
                throw new AssertionError("Reserved field name used : " + fd.name);
            }

            if(this.fields.containsKey(fd.name)) {
                throw new AssertionError("Duplicate key: " + fd.name);
            }

            this.fields.put(fd.name, fd);
        }
    }

    /**
     * Bulk form of addRelationship, using the same fieldname|doctypeName key and the same
     * duplicate check.
     */
    protected void addRelationshipKeys(AgmDocType_Relationship relationships[])
    {
        for(AgmDocType_Relationship fd: relationships)
        {
           String key = fd.fieldname + "|" + fd.doctypeName;

           if(this.relationships.containsKey(key)) {
               throw new AssertionError("Duplicate key: " + key);
           }

           this.relationships.put(key, fd);
       }
    }

    /**
     * For example, fieldname "items" pointing at doctype "Sales Invoice Item" is stored as
     * "items|Sales Invoice Item"; adding the same pair again throws AssertionError.
     */
    public void addRelationship(AgmDocType_Relationship relationship)
    {
       String key = relationship.fieldname + "|" + relationship.doctypeName;
       if(this.relationships.containsKey(key)) {
           throw new AssertionError("Duplicate key: " + key);
       }

       this.relationships.put(key, relationship);
    }

    /**
     * Returns the earliest-added relationship that targets the doctype, or null. When several
     * fields point at the same doctype, the later ones can only be reached by fieldname.
     */
    public AgmDocType_Relationship getFirstRelationshipByName(String doctypeName)
    {
        for(AgmDocType_Relationship rel: this.relationships.values())
        {
            if(doctypeName.equals(rel.doctypeName))
                return rel;
        }

        return null;
    }

    /**
     * Matches on fieldname, not on the name field; if one fieldname has relationships to several
     * doctypes, the earliest added wins.
     */
    public AgmDocType_Relationship getRelationshipByNameInDoc(String name_in_doc)
    {
        for(AgmDocType_Relationship rel: this.relationships.values())
        {
            if(name_in_doc.equals(rel.fieldname))
                return rel;
        }

        return null;
    }

    /**
     * The base version returns an empty map; AgmDocTypeLoad overrides it to fill in defaults.
     */
    public Map<String, Object> createNewDoc()
    {
        return new LinkedHashMap<String, Object>();
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void createNewDoc_Finalize(Map<String, Object> ans)
    {
    }

    /**
     * Expects mapJson to hold a "docs" list and restores file-stored content only into its first
     * entry; an empty list leaves everything unchanged.
     */
    @SuppressWarnings("unchecked")
    public void getObjectFromDb_Finalize(DbHandle db,  String docName,  Map<String, Object> mapJson)
    {
        List<Map<String, Object>> docs = (List<Map<String, Object>>)mapJson.get("docs");
        if(docs.size() == 0)
            return;

        Map<String, Object> doc = docs.get(0);
        doReadFS(docName, doc);
    }

    protected static void addEmptyList(
        Map<String, Object> doc,
        String key
    ){
        // Adds the list only when the key is absent; a key already present, even one holding null,
        // is left as it is.
        if(! doc.containsKey(key)) {
            List<Map<String, Object>> child_list = new ArrayList<Map<String, Object>>();
            doc.put(key, child_list);
        }
    }

    // ----------------------------------------------
    // --- Events
    // ----------------------------------------------
    public void doBeforeInsert(
        Map<String, Object> doc,
        DbTask_Result result
    ) throws SQLException
    {
        // A doc flagged __islocal = 1 takes its name from a title field: the doctype_names entry,
        // else title_field, else a field derived from autoname. The cast means the flag must
        // arrive as a Double; any other numeric type throws ClassCastException.
        Double islocal = (Double)doc.get("__islocal");
        if((islocal != null) && (islocal.intValue() == 1) ){

            // --- Get fieldname
            String fieldname = ErpNext_Vars.doctype_names.get(this.docname);
            if(fieldname == null) {
                fieldname = this.title_field;
            }

            if((fieldname == null) && (this.autoname != null)) {
                final String pat = "field:";
                // autoname "field:customer_name" gives fieldname "customer_name".
                if(this.autoname.startsWith(pat)) {
                    fieldname = this.autoname.substring(pat.length());
                } else if("naming_series:".equals(this.autoname) && (doc.get("naming_series") != null)) {
                    doc.put("name", "");    // --- the local name goes: the insert numbers the doc from its naming_series
                } else if("Prompt".equals(this.autoname)) {
                    fieldname = "__newname";    // --- the name the desk asked the user for
                }
            }

            // --- finish
            if(fieldname == null) {
                System.out.println("***** Undefined field-name for DocType(" + this.docname + ") *****");

            } else {
                String old_name   = (String)doc.get("name");
                String title_text = (String)doc.get(fieldname);

                // --- Overwrite name
                if(title_text != null) {
                    result.old_name = old_name;
                    result.new_name = title_text;

                    doc.put("name", title_text);
                    doc.put("localname", old_name);
                }
            }
        }

        // Runs on every insert, local or not, and after any renaming, so the content directory
        // uses the final name.
        doWriteFS(doc, result);
    }

    public void doAfterInsert(
        DbHandle db,
        String schemaName,
        DbTask_Result result
    ) throws SQLException
    {
        // The base hook only logs; AgmDocTypeLoad replaces it with a stored-procedure call.
        System.out.println("--- doAfterInsert --- Nothing.");
    }

    public void doBeforeUpdate(
        Map<String, Object> doc,
        DbTask_Result result
    ) throws SQLException
    {
        // Updates do no renaming; they only move oversized content out to files.
        doWriteFS(doc, result);
    }

    public void doAfterUpdate(
        DbHandle db,
        String schemaName,
        DbTask_Result result
    ) throws SQLException
    {
        System.out.println("--- doAfterUpdate --- Nothing.");
    }

    // ----------------------------------------------
    // --- FS
    // ----------------------------------------------
    protected void doWriteFS(Map<String, Object> doc,  DbTask_Result result) throws SQLException
    {
        // Only doctypes listed in ErpNext_Vars.doctype_contents have content fields. Each field
        // whose text is longer than doctype_max_content_length is written to its own file in the
        // doc's directory and then blanked in the doc, so the stored row holds an empty value.
        // Shorter values stay in the doc.
        List<String> contents = ErpNext_Vars.doctype_contents.get(this.docname);
        if(contents == null) {
            return;
        }

        // --- Get DocType Path
        String doc_name = (String)doc.get("name");
        // For example, name "INV-0001" gives FS_DIR + "doctypes/INV-0001/INV-0001", which holds
        // one file per moved field.
        String content_save_path = Global_Vars.FS_DIR + "doctypes/" + doc_name + "/" + doc_name;

        try {

            // A name such as "../x" resolves outside the doctypes directory and is refused here.
            // The IOException is caught below, so nothing is written and the doc keeps its full
            // values.
            if(! isInsideDir(new File(Global_Vars.FS_DIR + "doctypes/"), new File(content_save_path))) {
                throw new IOException("Invalid document name: " + doc_name);
            }

            FileUtils.forceMkdir(new File(content_save_path));

            for(String fieldname: contents)
            {
                String pre_value = (String)doc.get(fieldname);
                if(pre_value == null) {
                    pre_value = "";
                }

                if(pre_value.length() > ErpNext_Vars.doctype_max_content_length) {
                    FileUtils.writeStringToFile(
                        new File(content_save_path + "/" + fieldname),
                        pre_value,
                        "UTF-8"
                    );

                    // A field is blanked only after its file write succeeds. If a later write
                    // fails, fields already handled stay blanked and the remaining ones keep their
                    // text, since the catch only logs.
                    doc.put(fieldname, "");
                }
            }

        } catch (IOException e) {
            System.out.println("--- doWriteFS => " + e.getMessage());
        }

    }

    /**
     * Reverse of doWriteFS: for each content field that is null or empty in the doc, reads the
     * file of the same name from the doc's directory. Fields that already have text are kept, and
     * a missing or unreadable file leaves the field unchanged.
     */
    public void doReadFS(String doc_name,  Map<String, Object> doc)
    {
        List<String> contents = ErpNext_Vars.doctype_contents.get(this.docname);
        if(contents == null) {
            return;
        }

        // --- Get DocType Path
        String content_save_path = Global_Vars.FS_DIR + "doctypes/" + doc_name + "/" + doc_name;

        try {
            // A name that resolves outside the doctypes directory, or a path that cannot be
            // resolved, skips every read silently.
            if(! isInsideDir(new File(Global_Vars.FS_DIR + "doctypes/"), new File(content_save_path))) {
                return;
            }
        } catch (IOException e) {
            return;
        }

        for(String fieldname: contents)
        {
            try {

                String pre = (String)doc.get(fieldname);
                if((pre != null) && (pre.length() != 0)) {
                    continue;
                }

                String read = FileUtils.readFileToString(
                    new File(content_save_path + "/" + fieldname),
                    "UTF-8"
                );

                doc.put(fieldname, read);

            } catch (IOException e) {
            }
        }

    }

    /**
     * Appending the separator makes a sibling such as "doctypes_old" fail the prefix test.
     * Canonical paths resolve ".." and, where the filesystem has them, symbolic links.
     */
    private static boolean isInsideDir(File base, File target) throws IOException
    {
        String base_path = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(base_path);
    }
}
