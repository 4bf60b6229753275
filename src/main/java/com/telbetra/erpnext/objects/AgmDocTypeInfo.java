/*
 * Holds a doctype's name, module and document type as public fields set by the constructor.
 */
package com.telbetra.erpnext.objects;

public class AgmDocTypeInfo
{
    public String name;
    public String module;
    public String document_type;

    public AgmDocTypeInfo(
        String name,
        String module,
        String document_type
    ){
        this.name = name;
        this.module = module;
        this.document_type = document_type;
    }
}
