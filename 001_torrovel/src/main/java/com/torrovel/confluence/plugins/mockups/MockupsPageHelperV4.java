/*
 * Keeps a page's mockup macros in step with a saved mockup, and loads drafts. getDraft calls the
 * draft service's getDraft(long) by reflection and turns a percent-encoded tilde at the start of
 * the space key into a real tilde. updateMacroOnPageV4 rewrites the page body in up to two passes
 * over its mockup macros, sharing a StringBuilder that records what the first pass saw. If no
 * macro fitted it prepends a new one, then saves the page with a pre-edit clone as its original.
 * Any failure before the save is rethrown as UnsupportedOperationException, and the page is then
 * not saved.
 */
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

import org.apache.commons.lang3.StringUtils;

public class MockupsPageHelperV4
{

    // Looks up getDraft(long) on the draft service via reflection.
    public static Draft getDraft(long draftID) {
        // The service is fetched from the container by name; getDeclaredMethod finds only a
        // getDraft(long) declared on its concrete class, not an inherited one, and any failure,
        // including a null draft, makes this method return null.
        DraftService draftService = (DraftService) ContainerManager.getComponent("draftService");
        try {
            Class<?> serviceClass = draftService.getClass();
            Class<?>[] paramTypes = { long.class };
            Method method = serviceClass.getDeclaredMethod("getDraft", paramTypes);
            Object[] params = { draftID };
            Draft draft = (Draft)method.invoke(draftService, params);

            String draftSpaceKey = draft.getDraftSpaceKey();
            // A space key starting with %7e in either case, e.g. %7Eabc, becomes ~abc; the draft
            // is changed in place before it is returned.
            if (StringUtils.isNotBlank( draftSpaceKey ) && draftSpaceKey.toLowerCase().startsWith("%7e")) {
               draft.setDraftSpaceKey("~"+draftSpaceKey.substring(3));
            }

            return draft;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets Version to oldVersion + 1 on the mockup macro named mockupID, so 4 becomes 5; comment
     * must not be null, and an empty one means a default version comment and no notifications.
     */
    public static void updateMacroOnPageV4(
            final String mockupID,
            final int oldVersion,
            final String comment,
            AbstractPage contentEntity,
            PageManager pageManager
    )
    {
        XhtmlContent xhtmlContent = (XhtmlContent)ContainerManager.getComponent("xhtmlContent");
        ConversionContext convContext = new ConversionContextCreator().createConversionContext(contentEntity);

        // The builder is a log shared with the updaters below: '-' for each mockup macro with an
        // empty Name, '+' for each whose Name equals mockupID; macros with other names add
        // nothing.
        final StringBuilder stringBuilder = new StringBuilder("");
        AbstractPage oldPage = null;
        try {
            // The clone is taken before any body change so the save can be given the page as it
            // was; a failed clone stops the method before the body is touched.
            oldPage = (AbstractPage)contentEntity.clone();
        }
        catch (Exception e) {
            throw new UnsupportedOperationException(e.getMessage());
        }

        try
        {
            contentEntity.setBodyAsString(
                    xhtmlContent.updateMacroDefinitions(
                            contentEntity.getBodyAsString(),
                            convContext,
                            new MacroDefinitionUpdater()
                            {
                                @Override
                                public MacroDefinition update(MacroDefinition macroDefinition)
                                {
                                    // Every macro with a matching name gets the new version, not
                                    // just the first; other macro types pass through unchanged.
                                    if ( macroDefinition.getName().equals("mockup") )
                                    {
                                        Map<String, String> params = macroDefinition.getParameters();

                                        if ( params.get(MockupsMacro2.MACRO2_NAME) == null || params.get(MockupsMacro2.MACRO2_NAME).equals("") )
                                        {
                                            stringBuilder.append("-");
                                            return macroDefinition;
                                        }

                                        if ( params.get(MockupsMacro2.MACRO2_NAME).equals(mockupID) )
                                        {
                                            stringBuilder.append("+");

                                            params.put(MockupsMacro2.MACRO2_VER, ""+(oldVersion+1));
                                            macroDefinition.setParameters(params);
                                        }

                                        return macroDefinition;
                                    }
                                    return macroDefinition;
                                }
                            }
                    )
            );
        }
        catch (XhtmlException e)
        {
            // On failure the page is not saved; the caller gets the error, as for a failed clone.
            throw new UnsupportedOperationException(e.getMessage());
        }

        // The log is also empty when every mockup macro carries some other name, so a new macro
        // with Name and Version is prepended, followed by a blank line.
        if ( stringBuilder.length() == 0 ) // no mockup macro on the page
        {
            MacroDefinitionBuilder macroDefinitionBuilder = MacroDefinition.builder();
            MacroDefinition newMacro = macroDefinitionBuilder.build();
            newMacro.setName("mockup");
            Map<String, String> params = new HashMap<String, String>();
            params.put(MockupsMacro2.MACRO2_NAME, mockupID);
            params.put(MockupsMacro2.MACRO2_VER, ""+(oldVersion+1));
            newMacro.setParameters(params);
            String xhtml = "";
            try {
                xhtml = xhtmlContent.convertMacroDefinitionToStorage(newMacro, convContext);
            }
            catch (XhtmlException e)
            {
                throw new UnsupportedOperationException(e.getMessage());
            }
            contentEntity.setBodyAsString(
                    xhtml + "\n\n" + contentEntity.getBodyAsString()
            );
        } else
        {
            // The second pass runs only when unnamed macros exist and none matched: with a log of
            // "--" it names the first unnamed macro, clears the log, and the length check then
            // leaves the later ones alone.
            if ( stringBuilder.indexOf("-") != -1 && stringBuilder.indexOf("+") == -1 )
            {
                try
                {
                    contentEntity.setBodyAsString(
                            xhtmlContent.updateMacroDefinitions(
                                    contentEntity.getBodyAsString(),
                                    convContext,
                                    new MacroDefinitionUpdater()
                                    {
                                        @Override
                                        public MacroDefinition update(MacroDefinition macroDefinition)
                                        {
                                            if ( macroDefinition.getName().equals("mockup") )
                                            {
                                                Map<String, String> params = macroDefinition.getParameters();

                                                if ( stringBuilder.length() > 0 &&
                                                        (params.get(MockupsMacro2.MACRO2_NAME) == null || params.get(MockupsMacro2.MACRO2_NAME).equals(""))
                                                        )
                                                {
                                                    params.put(MockupsMacro2.MACRO2_VER, ""+(oldVersion+1));
                                                    params.put(MockupsMacro2.MACRO2_NAME, mockupID);
                                                    macroDefinition.setParameters(params);
                                                    stringBuilder.delete(0, stringBuilder.length());
                                                }

                                                return macroDefinition;
                                            }
                                            return macroDefinition;
                                        }
                                    }
                            )
                    );
                }
                catch (XhtmlException e)
                {
                    throw new UnsupportedOperationException(e.getMessage());
                }
            }
        }

        // Notifications are suppressed exactly when no comment is given, and the version comment
        // then names the mockup instead.
        DefaultSaveContext context = DefaultSaveContext.builder().suppressNotifications(comment.length() == 0).build();
        if ( comment.length() > 0) {
            contentEntity.setVersionComment(comment);
        }
        else {
            //TODO: i18n this
            contentEntity.setVersionComment("Edited UI Mockup <" + mockupID + ">");
        }
        // The clone taken at the start is passed as the original version for this save.
        pageManager.saveContentEntity(contentEntity, oldPage, context);
    }
}
