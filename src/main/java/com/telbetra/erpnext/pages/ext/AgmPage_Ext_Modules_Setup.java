/*
 * Builds the JSON answer for the "modules_setup" page. The private constructor runs once when
 * Instance is created: it loads the page definition through ReadPageExpand and keeps the whole
 * map, its first doc and that doc's script text. Each doGet then reads an HTML template from disk,
 * fills in one option per user record and one checkbox per module record, and puts the result into
 * the script's ${TEMPLATE} placeholder. The filled script is stored back into the shared first
 * doc, and the whole map is serialized with gson.
 */
package com.telbetra.erpnext.pages.ext;

import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.configurable.ReadPageExpand;
import com.telbetra.erpnext.objects.AgmPage;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class AgmPage_Ext_Modules_Setup extends AgmPage
{

    /**
     * One entry of the user drop-down: uid becomes the option value and is also shown in
     * parentheses after name.
     */
    public static class UserRec
    {

        public String uid;
        public String name;
        public boolean selected;

        public UserRec(String uid, String name)
        {
            this.selected = false;
            this.uid = uid;
            this.name = name;
        }

        /**
         * Returns this so a record can be built and marked in one expression inside an array
         * initializer.
         */
        public UserRec setSelected(boolean selected)
        {
            this.selected = selected;
            return this;
        }
    }

    
    /**
     * One module checkbox: name is used both as the data-module attribute and as the visible
     * label.
     */
    public static class ModuleRec
    {

        public String name;
        public boolean selected;

        public ModuleRec(String name)
        {
            this.selected = false;
            this.name = name;
        }

        public ModuleRec setSelected(boolean selected)
        {
            this.selected = selected;
            return this;
        }
    }

    /**
     * Fixed user list; the entry marked selected gets the "selected" attribute, so it is the
     * choice the drop-down shows first.
     */
    private UserRec userRecs[] = new UserRec[] {new UserRec("Administrator", "Administrator").setSelected(true),new UserRec("superuser@mail.example", "Super User"), new UserRec("Guest", "Guest")};
    /**
     * A single module is offered, and it starts checked.
     */
    private ModuleRec moduleRecs[] = new ModuleRec[] {new ModuleRec("Item").setSelected(true)};
    public final static String PAGES_DIR = ErpNext_Vars.PAGES_DIR;
    /**
     * These three are set once in the constructor and shared by every request; they stay null if
     * reading the page definition throws IOException.
     */
    private Map<String,Object> map = null;
    private Map<String,Object> doc0 = null;
    private String script = null;
    
    private AgmPage_Ext_Modules_Setup()
    {
        super("modules_setup");

        try
        {
            map = ReadPageExpand.Instance.doRead("modules_setup");
            List<Map> docs = (List)map.get("docs");
            doc0 = docs.get(0);
            script = (String)doc0.get("script");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public String doGet(AgmUserInfo userInfo, HttpServletRequest request) throws IOException
    {
        // The path is PAGES_DIR + "../pages-norm/" + name + "/template-template.txt", and it is
        // read again on every request, so edits to the file show up without a restart.
        String template = FileUtils.readFileToString(new File(PAGES_DIR + "../pages-norm/" + name + "/template-template.txt"), StandardCharsets.UTF_8);

        StringBuffer userOptions = new StringBuffer();

        // For example, the first record gives <option value="Administrator" selected>Administrator
        // (Administrator)</option>.
        for (UserRec userRec: userRecs)
        {
            userOptions.append("<option value=\"");
            userOptions.append(userRec.uid);
            userOptions.append("\"");
            if (userRec.selected)
            {
                userOptions.append(" selected");
            }
            userOptions.append(">");
            userOptions.append(userRec.name);
            userOptions.append(" (" + userRec.uid + ")");
            userOptions.append("</option>");
        }
        
        // String.replace substitutes every occurrence of the placeholder, not only the first.
        template = template.replace("${USER-OPTIONS}", userOptions.toString());

        StringBuffer moduleSelectables = new StringBuffer();

        for (ModuleRec moduleRec: moduleRecs)
        {
            moduleSelectables.append("<div>");
            moduleSelectables.append("<div class=\"checkbox\">");
            moduleSelectables.append("<label>");
            moduleSelectables.append("<input type=\"checkbox\" data-module=\"" + moduleRec.name + "\" class=\"module-select\"");
            if (moduleRec.selected)
            {
                moduleSelectables.append(" checked");
            }
            moduleSelectables.append(">");
            moduleSelectables.append(moduleRec.name);
            moduleSelectables.append("</label>");
            moduleSelectables.append("</div>");
            moduleSelectables.append("</div>");
        }

        template = template.replace("${MODULE-SELECTABLES}", moduleSelectables.toString());

        // Starts from the script field, not from doc0: doc0's "script" is overwritten below, so
        // after the first call it no longer contains ${TEMPLATE}.
        String filledScript = script.replace("${TEMPLATE}", template);
        
        // doc0 and map are the same objects for all calls, so each request replaces the script
        // left there by the previous one before serializing.
        doc0.put("script", filledScript);

        return Global_Vars.gson.toJson(map);
    }
    
    /**
     * The single instance is created at class load, which is when the page definition is read.
     */
    public static AgmPage_Ext_Modules_Setup Instance = new AgmPage_Ext_Modules_Setup();

}
