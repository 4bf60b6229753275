/*
 * Holds a page's name; doGet takes the user's info and the HTTP request and returns a String, null
 * in this base class.
 */
package com.telbetra.erpnext.objects;

import com.telbetra.web.AgmUserInfo;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class AgmPage
{
    protected String name;

    public AgmPage(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public String doGet(AgmUserInfo userInformation, HttpServletRequest req) throws IOException
    {

        // --- finish
        return null;
    }

}
