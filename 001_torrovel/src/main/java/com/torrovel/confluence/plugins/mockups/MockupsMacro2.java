/*
 * Renders a mockup macro and builds its editor preview. execute maps the named parameters Name,
 * Version, Alignment and Width onto the positional keys "0" to "3" plus a pipe-joined raw string,
 * requires the plugin's web resource, then passes the map to the inherited three-argument execute
 * with the page context. getImagePlaceholder finds the preview image either from resource and
 * branch IDs or from a mockup name and optional version, and falls back to bundled icon or error
 * images. Both methods build file names as "mockup_" plus the HTML-encoded name, so stored
 * attachments must use that same encoded form.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.ResourceAware;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.attachments.ImageDetailsManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.owasp.encoder.Encode;

public class MockupsMacro2 extends MockupsMacro implements Macro, EditorImagePlaceholder, ResourceAware
{
    protected final ImageDetailsManager _imageDetailsManager;
    protected final PageBuilderService _pageBuilderService;

    /**
     * Parameter names of the named macro form; MockupsPageHelperV4 reads and writes Name and
     * Version through these same constants.
     */
    static final String MACRO2_NAME = "Name";
    static final String MACRO2_SIZE = "Width";
    static final String MACRO2_ALIGN = "Alignment";
    static final String MACRO2_VER = "Version";

    /**
     * Parameter keys of the ID-based form, used by getImagePlaceholder when Name is empty;
     * MACRO_SIZE is the lowercase size key that the named form reads there.
     */
    static final String MACRO_INITIAL_RESOURCE_ID = "initialResourceID";
    static final String MACRO_INITIAL_BRANCH_ID = "initialBranchID";
    static final String MACRO_PLATFORM_ARCHIVE_ID = "platformArchiveID";
    static final String MACRO_PLATFORM_ARCHIVE_NAME = "platformArchiveName";
    static final String MACRO_SIZE = "size";
    static final String MACRO_ALIGNMENT = "alignment";
    static final String MACRO_VIEW = "view";

    public BodyType getBodyType()
    {
        return BodyType.NONE;
    }

    public OutputType getOutputType()
    {
        return OutputType.BLOCK;
    }

    /**
     * The first five services go to MockupsMacro; the page builder service is kept here so execute
     * can require the web resource.
     */
    public MockupsMacro2(AttachmentManager attachmentManager, PermissionManager permissionManager, MockupsLicenseManager licenseManager, TemplateRenderer templateRenderer, SettingsManager settingsManager,  ImageDetailsManager imageDetailsManager, PageBuilderService pageBuilderService) {
        super(attachmentManager, permissionManager, licenseManager, templateRenderer, settingsManager);
        _imageDetailsManager = imageDetailsManager;
        _pageBuilderService = pageBuilderService;
    }

    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
        DefaultConversionContext defaultConversionContext = (DefaultConversionContext)conversionContext;

        String mockupID = parameters.get(MACRO2_NAME);
        String size = parameters.get(MACRO2_SIZE);
        String align = parameters.get(MACRO2_ALIGN);
        String version = parameters.get(MACRO2_VER);

        // raw joins the values with '|': Name a, Version 3 (found), no Alignment and Width 400
        // give a|3|center|400, and with an empty Version it is a|center|400.
        String raw = "";

        // The parameters map is written to, so the caller's map must be mutable; key 0 gets the
        // name even when it is null.
        parameters.put("0", mockupID);
        raw += mockupID;
        int versionNumber = -1;

        // A version is checked only when one is given: if no .bmml attachment exists at that
        // number, the latest page's attachments are searched for the matching PNG, and without one
        // the version becomes -1.
        if ( version != null && !version.equals("") )
        {
            try {
                versionNumber = Integer.parseInt(version);
            } catch (NumberFormatException e) {
                // A non-numeric version leaves versionNumber at -1 and is passed on as "-1".
                version = "-1";
            }

            ContentEntityObject contentObject = conversionContext.getEntity();
            String mockupXML = "mockup_" + Encode.forHtml(mockupID) + ".bmml";

            Attachment xmlAttachment = _attachmentManager.getAttachment(contentObject, mockupXML, versionNumber);

            if ( xmlAttachment == null )
            {
                try
                {
                    // The cast to Page and any other exception during the search go to the catch
                    // below, which also resets the version to -1.
                    Page thePage = (Page) contentObject.getLatestVersion();
                    Collection<Attachment> allAttachments = thePage.getAttachments();
                    Iterator<Attachment> it = allAttachments.iterator();
                    Boolean foundIt = false;
                    while ( it.hasNext() )
                    {
                        Attachment att = it.next();
                        // Only the title is compared, so a PNG of any version counts, and when one
                        // is found the given version text is kept.
                        if (att.getTitle().equals("mockup_" + Encode.forHtml(mockupID) + ".png"))
                        {
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt) version = "-1";
                }
                catch (Exception e)
                {
                    version = "-1";
                }
            }

            // Key 1 and its raw segment are set only in this branch, so with no Version both are
            // left out.
            parameters.put("1", version);
            raw += "|"+version;
        }

        // A missing alignment becomes center in raw only; key 2 stays unset in that case.
        if ( align != null && !align.equals("") )
        {
            parameters.put("2", align);
            raw += "|"+align;
        } else
        {
            raw += "|center";
        }

        // A Width that is not an integer, such as 50% or 400px, is dropped from both key 3 and raw
        // without an error.
        if ( size != null && !size.equals("") )
        {
            try {
                Integer.parseInt(size);
                parameters.put("3", size);
                raw += "|"+size;
            } catch (NumberFormatException e)
            {
            }
        }

        parameters.put(": = | RAW | = :", raw);

        try {
            // The web resource is required before rendering, and a MacroException from the
            // inherited execute is rethrown wrapped as the MacroExecutionException this interface
            // declares.
            _pageBuilderService.assembler().resources().requireWebResource("com.torrovel.confluence.plugins.mockups:macro-web-resource");
            return execute(parameters, bodyContent, defaultConversionContext.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    @Override
    public DefaultImagePlaceholder getImagePlaceholder(Map<String, String> params, ConversionContext ctx)
    {
        // Each return is a DefaultImagePlaceholder: icon_144x144.png is the generic preview and
        // error.png marks a missing or failed lookup, both at 128 by 128.
        ContentEntityObject contentObject = ctx.getEntity();
        boolean isLatestVersion = contentObject.isLatestVersion();
        String mockupID = params.get(MACRO2_NAME);
        String versionString = params.get(MACRO2_VER);
        String view = params.get(MACRO_VIEW);

        Attachment thePNG = null;
        String size = null;

        boolean isNewMacro = mockupID == null || mockupID.isEmpty();

        if ( isNewMacro ) // macro identified by resource/branch IDs instead of a mockup name
        {
            String exportedPngFilename;
            try
            {
                String initialResourceID = params.get(MACRO_INITIAL_RESOURCE_ID);
                String initialBranchID = params.get(MACRO_INITIAL_BRANCH_ID);
                String platformArchiveID = params.get(MACRO_PLATFORM_ARCHIVE_ID);

                // With neither a resource ID nor an archive ID there is nothing to look up, so the
                // generic icon is shown rather than an error.
                if ( initialResourceID == null && platformArchiveID == null ) {
                    return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png", true, new ImageDimensions(128, 128));
                }

                // Any exception while resolving the file name gives the error image, while a null
                // or empty name gives the generic icon.
                exportedPngFilename = getUniqueFileNameFromIDs(contentObject, initialResourceID, initialBranchID);

                if ( exportedPngFilename == null || exportedPngFilename.isEmpty() ) {
                    return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png", true, new ImageDimensions(128, 128));
                }
            }
            catch (Exception e) {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128));
            }

            // The PNG is read from the latest version of the content even when an older version is
            // being rendered.
            final ContentEntityObject ceo = ( isLatestVersion ) ? contentObject : (ContentEntityObject)contentObject.getLatestVersion();

            thePNG = _attachmentManager.getAttachment(ceo, exportedPngFilename);

            if ( thePNG == null ) {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128) );
            }

            if ( null != view &&
                    view.equals("grid")
            ) {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png", true, new ImageDimensions(128, 128));
            }

            // The ID-based form takes its size from Width, while the named form below reads the
            // lowercase size key.
            size = params.get(MACRO2_SIZE);
        } else {
            if ( mockupID == null ) mockupID = params.get("0");
            if ( versionString == null ) versionString = params.get("1");

            if ( mockupID == null || mockupID.equals("")) {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128) );
            }

            // The name is HTML-encoded as in execute, so a name like a&b looks for
            // mockup_a&amp;b.png.
            String mockupPNG = "mockup_" + Encode.forHtml(mockupID) + ".png";

            if (versionString != null )
            {
                // An empty or non-numeric Version counts as -1, as in execute.
                int versionID = -1;
                try {
                    versionID = Integer.parseInt(versionString);
                } catch (NumberFormatException e) {
                }

                final ContentEntityObject ceo = ( isLatestVersion ) ? contentObject : (ContentEntityObject)contentObject.getLatestVersion();

                // Looks up that PNG version on the latest content; when it is missing, Version in
                // params is set to -1 and the current PNG of the rendered content is used instead.
                thePNG = _attachmentManager.getAttachment(ceo, mockupPNG, versionID);

                if ( thePNG == null ) {
                    params.put(MACRO2_VER, "-1");
                    thePNG = _attachmentManager.getAttachment(contentObject, mockupPNG);
                }
            }
            else
            {
                thePNG = _attachmentManager.getAttachment(contentObject, mockupPNG);
            }

            if ( thePNG == null ) {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128) );
            }

            size = params.get(MACRO_SIZE);
        }

        ImageDimensions dimensions = null;

        // The size becomes a square bound, e.g. 400 gives 400 by 400; an empty or non-numeric size
        // leaves dimensions null.
        if ( size != null && !size.equals("") )
        {
            try {
                int desiredW = Integer.parseInt(size);
                dimensions = new ImageDimensions(desiredW, desiredW);
            } catch (NumberFormatException e)
            {
            }
        }

        // this hack forces live rendering of the latest version of the mockup
        String path = thePNG.getDownloadPath();
        // Without a Version parameter the download path is cut at its last '?' and given a random
        // UUID query, so each preview URL differs; with a Version the stored path is used as is.
        if ( versionString == null ) {
            path = thePNG.getDownloadPath().substring(0, path.lastIndexOf("?"));
            path = path+"?torrovelRandomUUID="+ UUID.randomUUID();
        }
        else {
            path = thePNG.getDownloadPath();
        }

        return new DefaultImagePlaceholder(path, true, dimensions);
    }

    @Override
    public String getResourcePath() {
        return null;
    }
    @Override
    public void setResourcePath(String s) {}
}
