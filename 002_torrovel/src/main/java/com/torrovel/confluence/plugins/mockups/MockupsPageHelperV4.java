package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.service.DraftService;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.mail.notification.ConversionContextCreator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionBuilder;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.spring.container.ContainerManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The "Helper" to provide all the glue between us in the world of clean Java
 * and the world of Confluence..
 * 
 */
public class MockupsPageHelperV4
{    
    /**
     * The main method to update mockup(s) macro(s) on a page.  It increments the Version
     * of the macro with the given mockup name; if there is none, it names the first
     * unnamed mockup macro, or adds a new macro at the top of the page. Then the page is saved.
     * @param p_mockupID
     * @param p_oldVersion - this must be the MacroDefinition's old version
     * @param p_comment - version comment, may be empty
     * @param p_ceo
     * @param p_pageManager
     */
    public static void updateMacroOnPageV4(String p_mockupID, final int p_oldVersion, final String p_comment, AbstractPage p_ceo, PageManager p_pageManager)
    {
        // The helper is static, so components are fetched from the container on each call.
        final XhtmlContent xhtmlContent = (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
        final ConversionContext convContext = new ConversionContextCreator().createConversionContext(p_ceo);
        /**
         * Records what the first pass over the macros found:
         * "+" - the selected mockup was updated
         * "-" - a mockup macro without a name was seen
         */
        final StringBuilder stringBuilder = new StringBuilder(  "");
        /**
         * Clone of the page before modification, needed when saving
         */
        AbstractPage oldPage = null;
        try
        {
            // The unmodified clone is passed to saveContentEntity as the previous version. A
            // failed clone aborts before the body is changed.
            oldPage = (AbstractPage) p_ceo.clone();
        }
        catch (Exception e)
        {
            throw new UnsupportedOperationException(e.getMessage());
        }
        try
        {        
            // The first pass bumps Version on every macro named p_mockupID. It appends "+" or "-"
            // for each mockup macro, and all other macros pass through unchanged.
            p_ceo.setBodyAsString(xhtmlContent.updateMacroDefinitions(
                                                            p_ceo.getBodyAsString(), 
                                                            convContext,
                    new MacroDefinitionUpdater()
                    {
                        @Override
                        public MacroDefinition update(MacroDefinition macroDefinition)
                        {
                        	// Only macros named "mockup" are touched.
                        	if (!macroDefinition.getName().equals("mockup")) return macroDefinition;
                            Map<String, String> params = macroDefinition.getParameters();
                            if ( params.get("Name")!=null && !params.get("Name").equals("") ) 
                            {
                                if ( params.get("Name").equals(p_mockupID) )
                                {
                                    stringBuilder.append("+");                                
                                    /**
                                     * Sets old version + 1 as the new version for the macro params
                                     */
                                    params.put("Version", "" + (p_oldVersion + 1));
                                    macroDefinition.setParameters(params);
                                }
                                // Named mockup macros for other mockups are returned unchanged.
                                return macroDefinition;
                            }
                            // A mockup macro without a name
                            stringBuilder.append("-");
                            return macroDefinition;
                        }
                    }
                ));
        }
        catch (XhtmlException e)
        {
            // On failure the page is not saved; the caller gets the error, as for a failed clone.
            throw new UnsupportedOperationException(e.getMessage());
        }        
        
        // Empty means the body held no mockup macro at all. For example, "--" means two unnamed
        // macros and no match.
        if (stringBuilder.length() == 0)
        {
            /**
             * No mockup macro was found on the page, so add one.
             */
            MacroDefinitionBuilder macroDefinitionBuilder = MacroDefinition.builder();
            MacroDefinition newMacro = macroDefinitionBuilder.build();
            newMacro.setName("mockup");
            Map<String, String> params = new HashMap<String, String>();
            params.put("Name", p_mockupID);
            params.put("Version", "" + (p_oldVersion + 1));
            newMacro.setParameters(params);
            String xhtml = "";
            try
            {
                xhtml = xhtmlContent.convertMacroDefinitionToStorage(newMacro, convContext);
                
            }
            catch (XhtmlException e)
            {
                throw new UnsupportedOperationException(e.getMessage());
            }
            // The new macro goes at the very top, followed by a blank line.
            p_ceo.setBodyAsString(xhtml + "\n\n" + p_ceo.getBodyAsString());
        }
        else if ((stringBuilder.indexOf("-") != -1) && (stringBuilder.indexOf("+") == -1))
        {
            /**
             * If at least one "minus" was encountered and no "pluses", set the first
             * mockup macro without a name to the selected mockup
             */
            try
            {        
                // The second pass runs only when nothing matched and at least one macro was
                // unnamed, such as "-" or "--". It does not run for "+-".
                p_ceo.setBodyAsString(xhtmlContent.updateMacroDefinitions(
                                                                p_ceo.getBodyAsString(), 
                                                                convContext,
                        new MacroDefinitionUpdater()
                        {
                            @Override
                            public MacroDefinition update(MacroDefinition macroDefinition)
                            {
                            	if (!macroDefinition.getName().equals("mockup")) return macroDefinition;
                                Map<String, String> params = macroDefinition.getParameters();
                                // Clearing stringBuilder after the first hit makes this test false
                                // for the rest of the pass, so only the first unnamed macro gets
                                // the name.
                                if ( stringBuilder.length() > 0 && (params.get("Name")==null || params.get("Name").equals("")) ) 
                                {
                                    params.put("Version", "" + (p_oldVersion + 1));
                                    params.put("Name", p_mockupID);
                                    macroDefinition.setParameters(params);
                                    // Once we get here, this shouldn't be called again during this call to update
                                    stringBuilder.delete(0, stringBuilder.length());
                                }
                                // Either way, go on to process the next macro
                                return macroDefinition;                        
                            }
                        }
                    ));
            }
            catch (XhtmlException e)
            {
                throw new UnsupportedOperationException(e.getMessage());
            }
        }
        // Notifications are suppressed when no comment is given
        DefaultSaveContext context = DefaultSaveContext
                .builder()
                .suppressNotifications(p_comment.length() == 0)
                .build();
        // Add the comment or default one
        if (p_comment.length() > 0)
            p_ceo.setVersionComment(p_comment);
        else
            p_ceo.setVersionComment("Edited UI Mockup <" + p_mockupID+ ">");
        // The save compares the page against the clone taken before both passes.
        p_pageManager.saveContentEntity(p_ceo, oldPage, context);
    }

    /**
     * Gets a draft from the Confluence draftService
     * @param p_draftID - the ID of the draft
     * @return - The Confluence Draft object (casted) or null if not found
     */
    public static Draft getDraft(long p_draftID)
    {
        DraftService ds = (DraftService)ContainerManager.getComponent("draftService");
        try
        {
        	// The method is called via reflection
        	Class<?> draftServiceClass  = ds.getClass();
            Class<?>[] paramTypes = new Class<?>[] {long.class};
            // getDeclaredMethod finds only methods declared on the runtime class itself. A failed
            // lookup lands in the catch.
            Method method = draftServiceClass.getDeclaredMethod ("getDraft", paramTypes);
            Object[] params = new Object[]{p_draftID};
            // A null draft makes the next line throw, which also ends in null.
            Draft draft = (Draft) method.invoke(ds, params);
            
            // For example, "%7Eabc" becomes "~abc". The prefix check ignores case, so "%7e"
            // matches too.
            String draftSpaceKey = draft.getDraftSpaceKey();
            // Decode a leading "%7E" of the space key into "~" (don't set if nothing came up)
            if (StringUtils.isNotBlank(draftSpaceKey) && draftSpaceKey.toLowerCase().startsWith("%7e"))
                draft.setDraftSpaceKey("~" + draftSpaceKey.substring(3));
            return draft;
        }
        catch (Exception e)
        {
            // Every failure, including a missing draft, returns null.
            return null;
        }
    }
}
