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
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.attachments.ImageDetailsManager;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The second version of the Mockups Macro
 * 
 */
public class MockupsMacro2 extends MockupsMacro implements Macro, EditorImagePlaceholder, ResourceAware
{
    // Confluence Spring beans we need:
    protected ImageDetailsManager   _imageDetailsManager;
    // Atlassian Spring beans we need:
    protected PageBuilderService _pageBuilderService; // Atlassian Plugins feature enabling Macro to include resources 

    /**
     * Macro parameters: they map to variables in the Basic Form view of the Macro Wizard.
     */
    static final String MACRO2_NAME         = "Name";
    /**
     * These named keys are the ones stored with the macro. execute copies them into the positional
     * keys "0" to "3" for the inherited implementation.
     */
    static final String MACRO2_SIZE            = "Width";
    static final String MACRO2_ALIGN        = "Alignment";
    static final String MACRO2_VER          = "Version";
    
    /**
     * Parameters used only for internal purposes (macro placeholders & rendering)
     */
    static final String MACRO_INITIAL_RESOURCE_ID       = "initialResourceID";
    /**
     * Read only by getImagePlaceholder, to find the image of a macro that has no Name yet.
     */
    static final String MACRO_INITIAL_BRANCH_ID         = "initialBranchID";
    static final String MACRO_PLATFORM_ARCHIVE_ID       = "platformArchiveID";
    static final String MACRO_PLATFORM_ARCHIVE_NAME     = "platformArchiveName";
    /**
     * This is "size", not "Width". In the placeholder, named macros read their size from this key
     * and new macros read it from MACRO2_SIZE.
     */
    static final String MACRO_SIZE                      = "size";
    static final String MACRO_ALIGNMENT                 = "alignment";
    /**
     * When this parameter is "grid", the placeholder shows the macro icon instead of the mockup
     * image.
     */
    static final String MACRO_VIEW                      = "view";

    @Override
    public BodyType getBodyType()
    {
        // The macro takes no body and is driven by its parameters alone.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType()
    {
        return OutputType.BLOCK;
    }

    /**
     * Allows Spring to inject the ImageDetailsManager bean implementation
     * @param p_imageDetailsManager
     */
    public void setImageDetailsManager(ImageDetailsManager p_imageDetailsManager)
    {
        _imageDetailsManager = p_imageDetailsManager;
    }

    /**
     * Allows Spring to inject the PageBuilderService bean implementation
     * Enables this macro to include Mockups JS code (in execute(...) method)
     * @param p_pageBuilderService
     */
    public void setPageBuilderService(PageBuilderService p_pageBuilderService)
    {
        _pageBuilderService = p_pageBuilderService;
    }

    /**
     * This method assembles the macros parameters and calls
     * a pre-existing old implementation method directly to emulate the old method.
     * This method takes the available parameters (in "Name, Ver" order) and assembles
     * them as numbered parameters in a string
     * @return String - the HTML string to be placed in the page
     * @throws MacroExecutionException 
     */
    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException
    {
        // Make sure objects are what we think they are...
        DefaultConversionContext CTX = (DefaultConversionContext) conversionContext;
        
        // Get the contents of the parameters
        String rawParams = "";
        // Each of these is null when its parameter is absent. mockupID is copied into key "0" even
        // when it is null.
        String mockupID = parameters.get(MACRO2_NAME);
        String size = parameters.get(MACRO2_SIZE);
        String align = parameters.get(MACRO2_ALIGN);
        String version = parameters.get(MACRO2_VER);
        
        // First construct the implied first parameter
        parameters.put("0", mockupID);
        // rawParams joins the positional values with "|", for example "Home|3|left|400". Without a
        // Version, no slot is written for it, so the string becomes "Home|left".
        rawParams += mockupID;
        
        /**
         * The second one: the version for the macro
         * Version is not required. If it is given, make sure the version exists,
         * otherwise default back to current (-1).
         */
        if ((version != null) && (version.equals(""))==false)
        {
            int versionNumber = -1;
            try
            {
                // A non-numeric version such as "abc" is written back as "-1", and the lookup
                // below asks for version -1.
                versionNumber = Integer.parseInt(version);
            }
            catch (NumberFormatException e)
            {
                // 'versionNumber' is already set to -1
                version = "" + -1;
            }            
            Attachment xmlAttachment = null;
            ContentEntityObject ceo = CTX.getEntity();
            // The name is HTML-escaped, so "a&b" looks for "mockup_a&amp;b.bmml". The png check
            // below uses the same escaping.
            xmlAttachment = _attachmentManager.getAttachment(ceo, "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".bmml", versionNumber);
            /**
             * If the bmml attachment of that version is missing, check whether the png
             * exists at all. If yes, leave 'version' as-is. If not, reset version to '-1'.   
             */
            if (xmlAttachment == null)
            {
                try
                {
                    Boolean foundIt = false;
                    // Only the latest page version's attachments are searched. If the content is
                    // not a Page, the cast throws, the catch runs and the version is reset.
                    for (Attachment att: ((Page)ceo.getLatestVersion()).getAttachments())
                    {
                        if (att.getTitle().equals("mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".png"))
                        {
                            foundIt = true;
                            break;
                        }
                    }
                    if (foundIt == false)
                    {
                        version = "-1";
                    }
                }
                catch (Exception e1)
                {
                    // The latest version can't be looked up, so reset the version to -1
                    version = "-1";
                }
            }
            // Key "1" is written only when a non-empty Version was given.
            parameters.put("1", version);
            rawParams += "|" + version;
        }
        /**
         * The third one: the alignment (default: center)
         */
        if ((align != null) && (align.equals(""))==false)
        {
            // The center default below goes into rawParams only, and key "2" stays unset.
            parameters.put("2", align);
            rawParams += "|" + align;
        }
        else
        {
            // Alignment was missing or "" - default to center align
            rawParams += "|center";
        }
        /**
         * The fourth one: the size (optional)
         * Only added when it was found AND it's numeric
         */
        if ((size != null) && (size.equals(""))==false)
        {
            try
            {
                // Attempts to convert the string to an integer
                Integer.parseInt(size);
                // If it didn't throw, then it was numeric:
                parameters.put("3", size);
                // A size such as "400px" fails to parse and is dropped from both key "3" and
                // rawParams.
                rawParams += "|" + size;
            }
            catch (NumberFormatException e) { ; } // It's not numeric
        }
        /**
         * Here we stick in the same in a special "raw" parameter for use by the old implementation
         */
        parameters.put(": = | RAW | = :", rawParams);
        /**
         * Require the web resource this macro needs for rendering, then hand over
         * to the old implementation.
         */
        try
        {
            // The web resource is required before rendering so that the page loads it along with
            // the macro output.
            _pageBuilderService.assembler().resources().requireWebResource("com.torrovel.confluence.plugins.mockups:macro-web-resource");
            // This delegates to the inherited execute with the page context. Its MacroException is
            // rethrown as MacroExecutionException.
            return execute(parameters, bodyContent, CTX.getPageContext());
        }
        catch (MacroException e)
        {
            throw new MacroExecutionException(e);
        }
    }
    
    /**
     * Produces the image shown in the editor in place of the macro.
     */
    @Override
    public DefaultImagePlaceholder getImagePlaceholder(Map<String, String> params, ConversionContext ctx)
    {
        ContentEntityObject contentObject = ctx.getEntity();
        boolean isLatestVersion = contentObject.isLatestVersion();
        String mockupID = params.get(MACRO2_NAME);
        String versionString = params.get(MACRO2_VER);
        String view = params.get(MACRO_VIEW);
        
        // A macro without a name is a new one, located through its resource IDs
        boolean isNewMacro = (mockupID == null) || mockupID.isEmpty();
        
        Attachment thePNG;
        String strSize = null;
        if (isNewMacro)
        {
            String uniquefilename;
            try
            {
                String initialResourceID = params.get(MACRO_INITIAL_RESOURCE_ID);
                String initialBranchID = params.get(MACRO_INITIAL_BRANCH_ID);
                String platformArchiveID = params.get(MACRO_PLATFORM_ARCHIVE_ID);
                
                // Either the resource ID or the platform archive ID is enough to try. A branch ID
                // alone is not.
                if ((initialResourceID != null) || (platformArchiveID != null))
                {
                    // Only the resource and branch IDs are passed. The platform archive ID only
                    // decides whether to try.
                    uniquefilename = getUniqueFileNameFromIDs(contentObject, initialResourceID, initialBranchID);
                    if (uniquefilename == null || uniquefilename.isEmpty())
                    {
                        // The filename is unknown, show the macro icon
                       return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png", true, new ImageDimensions(128, 128));
                    }
                }
                else
                {
                    // Both IDs were null, show the macro icon
                    return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png", true, new ImageDimensions(128, 128));
                }
            }
            catch (Exception e)
            {
                // Any failure while resolving the file name shows the error image instead of
                // propagating to the editor.
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128));
            }            
            /**
             * Fetch the png attachment using the filename we found
             */
            ContentEntityObject ceo = isLatestVersion ? contentObject : (ContentEntityObject)contentObject.getLatestVersion();
            // The attachment is looked up on the latest page version, even when an older version
            // is being shown.
            thePNG = _attachmentManager.getAttachment(ceo, uniquefilename);
            if (thePNG == null)
            {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128));
            }
            else if ((view != null) && (view.equals("grid")))
            {
                // This is a view request from the Grid: show the macro icon
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png", true, new ImageDimensions(128, 128));
            }
            // New macros take their size from "Width". Named macros take it from "size" further
            // below.
            strSize = params.get(MACRO2_SIZE);
        }
        else
        {
            // Fall back to the positional parameters
            if (mockupID == null)
            {
                mockupID = params.get("0");
            }
            if (versionString == null)
            {
                versionString = params.get("1");
            }
            if ((mockupID == null) || mockupID.equals(""))
            {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128));                
            }
            // This uses the same escaping as execute, so both look for the same file name.
            String mockupPNG = "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".png";
            if (versionString != null)
            {
                // An empty or non-numeric Version counts as -1, as in execute.
                int version = -1;
                try
                {
                    version = Integer.parseInt(versionString);
                }
                catch (NumberFormatException e) { ; }
                ContentEntityObject ceo = isLatestVersion ? contentObject : (ContentEntityObject)contentObject.getLatestVersion();
                thePNG = _attachmentManager.getAttachment(ceo, mockupPNG, version);
                // If the PNG is missing, reset the version to current and get the current attachment instead:
                if (thePNG == null)
                {
                    // This changes the caller's params map. The fallback lookup uses the shown
                    // content object, not its latest version.
                    params.put(MACRO2_VER, "-1");
                    thePNG =_attachmentManager.getAttachment(contentObject, mockupPNG);
                }
            }
            else
            {
                // Nothing more to do but to get the current one
                thePNG =_attachmentManager.getAttachment(contentObject, mockupPNG);
            }
            // If it STILL isn't here, show the error image
            if (thePNG == null)
            {
                return new DefaultImagePlaceholder("/download/resources/com.torrovel.confluence.plugins.mockups/error.png", true, new ImageDimensions(128, 128));
            }
            strSize = params.get(MACRO_SIZE);
        }
        /**
         * Apply the requested size, if it's numeric
         */
        ImageDimensions dimensions = null;
        // A numeric size gives a square box: "400" becomes 400 by 400. Otherwise dimensions stays
        // null.
        if ((strSize != null) && (strSize.equals(""))==false)
        {
            try
            {
                // Attempts to convert the string to an integer
                int desiredW = Integer.parseInt(strSize);
                dimensions = new ImageDimensions(desiredW, desiredW);
            }
            catch (NumberFormatException e) { ; } // It's not numeric
        }
        String path = thePNG.getDownloadPath();
        // Without a version, everything from the last "?" onward is replaced by a new random query
        // on each call, so the current image is fetched fresh. The download path must contain "?",
        // or substring throws.
        if (versionString == null)
        {
            // replace the query string with a random one so the current image isn't cached
            path = thePNG.getDownloadPath().substring(0, path.lastIndexOf("?"));
            path += "?torrovelRandomUUID=" + UUID.randomUUID();
        }
        else
        {
            path = thePNG.getDownloadPath();
        }
        return new DefaultImagePlaceholder(path, true, dimensions);
    }

    @Override
    public String getResourcePath()
    { 
        // No resource path is kept, and the setter ignores its argument.
        return null;
    }

    @Override
    public void setResourcePath(String s)
    {
    }   
}
