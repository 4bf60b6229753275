/*
 * Describes one link from a doctype field to another doctype: the field holding it, the target
 * doctype and optional group, and the local and remote field names used to join them. Both
 * constructors reject a null fieldname or target name with AssertionError and default the local
 * field to "name". docType stays null until AgmDocType.resolveRelationship looks it up.
 */
package com.telbetra.erpnext.objects;

public class AgmDocType_Relationship
{
    public String fieldname;
    public String name;
    public String doctypeName;
    /**
     * Neither constructor sets this; while it stays null, resolveRelationship looks the target up
     * by name alone.
     */
    public String docgroupName;

    public String localFieldName;
    public String remoteFieldName_1;
    public String remoteFieldName_2;

    public AgmDocType docType = null;

    public AgmDocType_Relationship(
        String    fieldname,
        String    docTypeName,
        String    remoteFieldName_1,
        String    remoteFieldName_2
    ){
        if(fieldname == null)
            throw new AssertionError();
        if(docTypeName == null)
            throw new AssertionError();

        this.fieldname         = fieldname;
        this.doctypeName       = docTypeName;
        this.localFieldName    = "name";
        this.remoteFieldName_1 = remoteFieldName_1;
        this.remoteFieldName_2 = remoteFieldName_2;
    }

    public AgmDocType_Relationship(
        String    fieldname,
        String    name,
        String    docTypeName,
        String    remoteFieldName_1,
        String    remoteFieldName_2
    ){
        if(fieldname == null)
            throw new AssertionError();
        if(docTypeName == null)
            throw new AssertionError();

        this.fieldname         = fieldname;
        this.name              = name;
        this.doctypeName       = docTypeName;
        this.localFieldName    = "name";
        this.remoteFieldName_1 = remoteFieldName_1;
        this.remoteFieldName_2 = remoteFieldName_2;
    }

    /**
     * Returns this so it can be chained after a constructor.
     */
    public AgmDocType_Relationship setLocalFieldName(String new_local_field_name)
    {
        this.localFieldName = new_local_field_name;
        return this;
    }
}
