/*
 * Renders a Confluence block macro that shows a wireframe image on a page, as a single HTML
 * string. execute picks one of three paths. A new-format macro, located by resource and branch
 * IDs, finds its exported PNG attachment through getUniqueFileNameFromIDs; it then embeds the
 * image directly for PDF or Word export, or renders a template around a preview servlet URL. A
 * legacy macro with a positional mockup id shows the matching PNG attachment with an optional edit
 * link and a license notice, and a legacy macro without an id shows an add placeholder to editors.
 * The injected attachment, permission, license, template and settings services are only read, so
 * the instance keeps no state between calls.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block macro with no body; execute receives the macro parameters and the render context of the
 * content being drawn, and returns the HTML to insert.
 */
public class MockupsMacro extends BaseMacro {

	//Confluence Services
	protected final AttachmentManager _attachmentManager;
	private final PermissionManager _permissionManager;
	/**
	 * Decides whether a user may add or edit, and which notice (maintenance, user limit, trial,
	 * marketplace) follows a legacy mockup.
	 */
	private final MockupsLicenseManager _licenseManager;
	private final TemplateRenderer _templateRenderer;
	/**
	 * Supplies the global base URL whose path prefixes every resource, download and servlet link
	 * built here.
	 */
	private final SettingsManager _settingManager;
	
	/**
	 * Shared by all instances; receives the base-URL mismatch warning and failures swallowed while
	 * matching attachment names.
	 */
	private static final Logger _logger = LoggerFactory.getLogger( MockupsMacro.class );

	@Override
	public boolean isInline(){
		// false makes the macro render as a block rather than within a line of text.
		return false;
	}
	
	public MockupsMacro( 
			AttachmentManager attachmentManager, 
			PermissionManager permissionManager,
			MockupsLicenseManager licenseManager,
			TemplateRenderer templateRenderer,
			SettingsManager settingsManager) {
		_attachmentManager = attachmentManager;
		_permissionManager = permissionManager;
		_licenseManager = licenseManager;
		_templateRenderer = templateRenderer;
		_settingManager = settingsManager;
	}
	
	@Override
	public boolean hasBody() {
		return false;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		// Since hasBody is false there is no body to render, so NO_RENDER leaves any body
		// untouched.
		return RenderMode.NO_RENDER;
	}
	
	//reads the whole stream into a string as UTF-8, 4096 characters at a time; the reader keeps a character split between two reads whole
	protected static String slurp(final InputStream is) throws IOException {
	    final StringBuffer result = new StringBuffer();
	    
	    Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
	    char[] b = new char[4096];
	    for (int n; (n = reader.read(b)) != -1;) {
	    	// Only the first n characters are appended, because a read may fill just part of the
	    	// buffer and the rest still holds characters from an earlier read.
	    	result.append(b, 0, n);
	    }
	    
	    return result.toString();
	}
	
	/**
	 * The try covers every branch, so any exception thrown inside it, for example a render context
	 * that is not a PageContext or a non-numeric version, yields the error image block instead of
	 * propagating.
	 */
	public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        // Each branch either appends to or replaces this string; an empty result, as for a
        // non-editor viewing an unconfigured legacy macro, renders nothing.
        String result = "";
        // Only its length is tested, in the legacy branch, to recognise a macro written without
        // parameters.
        String rawParam = params.get(": = | RAW | = :").toString();
        // Default alignment; the new-format branch replaces it with the Alignment parameter, while
        // the legacy branch changes it only for an "l" or "r" prefix.
        String align = "center";
        // Holds a bare width value in the new-format branch but a complete width attribute
        // fragment in the legacy branch.
        String widthString = "";
        // Stays -1 when no version parameter is given, so a not-found message then reads "(version
        // -1)".
        int versionID = -1;
        
        try{
			ContentEntityObject contentObject = ((PageContext)renderContext).getEntity();

			//if we are not in the latest version of the PAGE, we show the ATTACHMENT belonging to the latest version
			boolean isLatestVersion = contentObject.isLatestVersion();
            
            // Decimal form of the page's content id, forwarded to the preview servlet as
            // contentid.
            String contentID = Long.toString(contentObject.getContentId().asLong());
            
        	// Every link below is built from this path rather than from the render context's site
        	// root.
        	URL baseUrl = new URL(_settingManager.getGlobalSettings().getBaseUrl()); //e.g. `http://localhost:8080/confluence/`
        	String contextPath = baseUrl.getPath(); //e.g. /confluence/

        	// The mismatch is only logged; contextPath is still used for all links.
        	if(!contextPath.equals(renderContext.getSiteRoot())){
        		_logger.warn("WARNING: baseUrl path differ renderContext.getSiteRoot(): " + contextPath + " " + renderContext.getSiteRoot());
        	}
            
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            
            // Reduces the platform version to its major part, for example "3.5.17" becomes "3"; a
            // string without a dot makes substring throw, which ends in the error image.
            String versionNumber = GeneralUtil.getVersionNumber();
            versionNumber = versionNumber.substring(0, versionNumber.indexOf("."));
            
            String nameParameter = (String)params.get("Name");
            
            // A missing or empty Name selects the new macro format, located through its resource
            // and archive IDs. A named macro reads the positional parameters "0" to "3", which
            // MockupsMacro2 fills from Name, Version, Alignment and Width.
            boolean isNewMacro = ( (nameParameter == null || nameParameter.isEmpty()) );
    
            if(isNewMacro){
            	
            	StringWriter stringWriter = new StringWriter();
            	
            	align = (String)params.get("Alignment");
                widthString = (String)params.get("Width");
    			
                String view = (String)params.get("view");
                String initialResourceID = (String)params.get("initialResourceID");
                String initialBranchID = (String)params.get("initialBranchID");
                String platformArchiveID = (String)params.get("platformArchiveID");
                String platformArchiveName = (String)params.get("platformArchiveName");
            	
            	// Used only in the not-found message text; nothing reassigns it.
            	String resourceName = "the selected";
                
            	// Both IDs absent means the macro was never configured. With only
            	// platformArchiveID set, control reaches the lookup below, which returns null for
            	// a null resource ID and so shows the broken-link message.
            	if(initialResourceID == null && platformArchiveID == null){
                    
            		String png = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png";
                    result += "<div align=\"center\"><img style=\"width: 128px\" class=\"torrovel_mockup\" src=\"" + png + "\"/></div>";
                    result += "<div style=\"text-align: center; position: relative; top: 10px;\" class=\"error\"><span class=\"error\">Please configure the Torrovel Wireframes macro and select the wireframe to show. <a target='_blank' href='https://torrovel.com/support/docs/getting-started/confluence/'>Learn more</a></span></div>";
                    
                }else{
                               
                    String exportedPngFilename = this.getUniqueFileNameFromIDs(contentObject, initialResourceID, initialBranchID);

                    if(exportedPngFilename == null || exportedPngFilename.isEmpty()){
                    	String errorImage = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/broken_link.png";
                    	result += "<div align=\"center\"><img style=\"width: 500px\" class=\"torrovel_mockup\" src=\"" + errorImage + "\"/></div>";
                        result += "<div style=\"text-align: center; position: relative; top: -30px;\" class=\"error\"><span class=\"error\">Exported image for "+Encode.forHtml(resourceName)+" wireframe not found. Did someone delete it?</span></div>";
                    
                    }else{
                        	
                        String exportedPngUrl = "";
                        // Grid view shows the plugin icon and never looks up the attachment.
                        if(view != null && view.equals("grid")){
                            exportedPngUrl = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png";
                    	}else{
                            Attachment exportedPngAttachment = this._attachmentManager.getAttachment(contentObject, exportedPngFilename);
                            exportedPngUrl = contextPath + exportedPngAttachment.getDownloadPath();
                        }
                        
                        // Both pdf and word output count as export here; the legacy branch treats
                        // only pdf this way.
                        boolean isPDFexport = renderContext.getOutputType().equals("pdf") || renderContext.getOutputType().equals("word");
                        if(isPDFexport){
                        
                        	// For exports the URL is percent-decoded twice, so a doubly encoded
                        	// path segment such as %2520 ends up as a space. An encoded plus sign
                        	// becomes %252B, which the two passes turn into a plus, not a space.
                        	exportedPngUrl = exportedPngUrl.replaceAll("\\+", " ");
                            exportedPngUrl = exportedPngUrl.replaceAll("%2B", "%252B");
                            
                            try{
                                         exportedPngUrl = URLDecoder.decode(exportedPngUrl, "UTF-8");
                                         exportedPngUrl = URLDecoder.decode(exportedPngUrl, "UTF-8");
                            }catch(java.io.UnsupportedEncodingException e){
                                 //just leave it as it is...
                            }
                            
                                
                            // The 600 default applies only in export; the preview path sends a
                            // missing width as an empty string instead.
                            widthString = widthString == null ? "600" : widthString;
                            result += "<div class=\"torrovel_mockup\" align=\"" + Encode.forHtmlAttribute(align) + "\"><img class=\"torrovel_mockup\" src=\"" + Encode.forHtmlAttribute(exportedPngUrl) + "\" width=\"" + Encode.forHtmlAttribute(widthString) + "\"/><br/></div>";
                        }else{
                            
                            try{
                                
                                Map<String, Object> contextMap = new HashMap<String, Object>();
                            	
                            	String xdm_e = (new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), "")).toString();
                            	
                            	String licenseMessage = "";
                            	String lic;
                            	
                            	// The license is reported as inactive when the user may not add or
                            	// edit, maintenance has expired or the user count is exceeded; the
                            	// manager's message is then forwarded to the preview.
                            	if(_licenseManager != null && (!_licenseManager.canAddOrEdit(user) || _licenseManager.isMaintenanceExpired() || _licenseManager.isViolatingLicensedUsersNumber() )){
                            		lic = "inactive";
                        			licenseMessage = _licenseManager.getLicenceMessage(user);
                        		}else{
                        			lic = "active";
                        		}
    
                                // Editing in the preview needs both edit permission on the page
                                // and the license manager's permission for this user.
                                boolean hasPermission = _permissionManager.hasPermission(user, Permission.EDIT, contentObject) && _licenseManager.canAddOrEdit(user);
                                
                                // The JAX-RS UriBuilder rejects null query values, so every
                                // missing ID is replaced with an empty string to keep all
                                // parameters present.
                                platformArchiveID = (platformArchiveID == null) ? "" : platformArchiveID;
                                platformArchiveName = (platformArchiveName == null) ? "" : platformArchiveName;
                                initialResourceID = (initialResourceID == null) ? "" : initialResourceID;
                                initialBranchID = (initialBranchID == null) ? "" : initialBranchID;
                               
                                // The builder encodes each query value; pngURL and downloadLink
                                // both carry the same attachment URL, and user_key falls back to
                                // "anonymous" when no user is logged in.
                                URI uri = UriBuilder.fromPath(contextPath + "/plugins/servlet/com.torrovel.mockups.macro.preview")
    	                                    .queryParam("platformArchiveID", platformArchiveID)
    	                                    .queryParam("platformArchiveName", platformArchiveName)
    	                                    .queryParam("initialResourceID", initialResourceID)
    	                                    .queryParam("initialBranchID", initialBranchID)
    	                                    .queryParam("Alignment", ((align == null) ? "" : align))
    	                                    .queryParam("Width", ((widthString == null) ? "" : widthString))
    	                                    .queryParam("view", ((view == null) ? "" : view))
    	                                    .queryParam("user_key", ((user == null) ? "anonymous" : user.getName()))
    	                                    .queryParam("action", "macro-preview")
    	                                    .queryParam("lic", lic)
    	                                    .queryParam("xdm_e", xdm_e)
    	                                    .queryParam("contentid", contentID)
    	                                    .queryParam("cp", contextPath)
    	                                    .queryParam("pngURL", exportedPngUrl)
    	                                    .queryParam("downloadLink", exportedPngUrl)
    	                                    .queryParam("hasPermission", hasPermission)
    	                                    .queryParam("licenseMessage", licenseMessage)
    	                                    .build();
                                
                                contextMap.put("url", uri.toString());
    	                                
    	                        // A random suffix keeps the iframe ids distinct when a page holds
    	                        // several of these macros.
    	                        String iFrameID = "torrovelMockupsMacroPreviewIFrame_" + UUID.randomUUID();
    	                        contextMap.put("iFrameID", iFrameID);
	                			
	                			// The template receives only url and iFrameID, and writes into the
	                			// writer created at the start of this branch.
	                			_templateRenderer.render("/templates/TorrovelMockupsMacroPreviewWrapper.vm", contextMap, stringWriter);
	                			result += stringWriter.toString();
                                                                
                            }catch(Exception e){
                            	// Any failure while building the preview, including a failed
                            	// license or permission call, shows the same broken-link message
                            	// as a missing export.
                            	String errorImage = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/broken_link.png";
                            	result += "<div align=\"center\"><img style=\"width: 500px\" class=\"torrovel_mockup\" src=\"" + errorImage + "\"/></div>";
                                result += "<div style=\"text-align: center; position: relative; top: -30px;\" class=\"error\"><span class=\"error\">Exported image for "+Encode.forHtml(resourceName)+" wireframe not found. Did someone delete it?</span></div>";
                            }
                            
                            
                        }
                                
                    }
                
                }

            }else if( rawParam.length() == 0 || params.get("0") == null || params.get("0").toString().equals("")){
                    // Only editors with a license allowance see the placeholder. On major version
                    // 3 it links to the add action for this page, on other versions it is a plain
                    // icon, and everyone else gets an empty result.
                    if (_permissionManager.hasPermission(user, Permission.EDIT, contentObject) && _licenseManager.canAddOrEdit(user)) {
                        if(versionNumber.equals("3")){
                            
                        	result = "<div align=\"center\" class=\"torrovel_mockup\"><a class=\"torrovel_mockup\" href=\""+contextPath+"/plugins/servlet/mockups?do=add&page=" + contentObject.getIdAsString() + "\"><img class=\"torrovel_mockup\" src=\""+ contextPath +"/download/resources/com.torrovel.confluence.plugins.mockups/newmockup.png\"></a></div>";
                        
                        }else{
                            
                            result = "<div align=\"center\" class=\"torrovel_mockup\"><img class=\"torrovel_mockup\" src=\""+ contextPath +"/download/resources/com.torrovel.confluence.plugins.mockups/icon_24x24.png\"></div>";
                        
                        }
                    }
            }else{
                    // The legacy mockup id comes from positional parameter "0", already checked to
                    // be non-empty.
                    String mockupID = params.get("0").toString();

                    // The attachment titles are built from the HTML-encoded id, so lookups match
                    // stored titles that use that same encoded form.
                    String mockupPNG = "mockup_"+Encode.forHtml(mockupID)+".png";
                    String mockupBMML = "mockup_"+Encode.forHtml(mockupID)+".bmml";
                    Attachment thePNG;
                    Attachment theBMML;
                    
                    if(params.get("1") != null){ //is there a version
                        // A version that is not an integer throws NumberFormatException, which
                        // leads to the error image.
                        versionID = Integer.parseInt(params.get("1").toString());
                        
                        if(isLatestVersion){
                            thePNG = _attachmentManager.getAttachment(contentObject, mockupPNG, versionID);
                            theBMML = _attachmentManager.getAttachment(contentObject, mockupBMML, versionID);
                            if(theBMML == null){ //if the attachment is not found, search with the old naming convention too
                                theBMML = _attachmentManager.getAttachment(contentObject, "mockup_"+Encode.forHtml(mockupID)+".xml", versionID);
                            }
                        }else{
                        	// Reading from the latest page version means a historic page view
                        	// still finds attachments, which belong to the current page.
                        	ContentEntityObject latestVersionPage = (ContentEntityObject)(contentObject.getLatestVersion());
                            thePNG = _attachmentManager.getAttachment(latestVersionPage, mockupPNG, versionID);
                            theBMML = _attachmentManager.getAttachment(latestVersionPage, mockupBMML, versionID);
                            if(theBMML == null){ //if the attachment is not found, search with the old naming convention too
                                theBMML = _attachmentManager.getAttachment(latestVersionPage, "mockup_"+Encode.forHtml(mockupID)+".xml", versionID);
                            }
                        }
                    }else{
                        

                        thePNG = _attachmentManager.getAttachment(contentObject, mockupPNG);
                        theBMML = _attachmentManager.getAttachment(contentObject, mockupBMML);
                        if(theBMML == null){ //if the attachment is not found, search with the old naming convention too
                            theBMML = _attachmentManager.getAttachment(contentObject, "mockup_"+Encode.forHtml(mockupID)+".xml");
                        }
    
                    }
                    
                    
                    // A missing PNG yields only this message; the license notices below belong to
                    // the found-image path and are skipped.
                    if (thePNG == null){
                        result = result + "<div class=\"error\"><span class=\"error\">Mockup image file mockup_" + Encode.forHtml(mockupID) + ".png (version " + versionID + ") not found. Did someone delete it?</span></div>";
                    }else{
                    	
                        // The attachment's download path is relative, so the context path is
                        // prefixed to reach the server.
                        String url = contextPath + thePNG.getDownloadPath();
                        // Only pdf counts as export here, so word output keeps the encoded URL and
                        // the named anchor.
                        boolean isPDFexport = renderContext.getOutputType().equals("pdf");
                        
                        //for PDF export, keep the + characters of the image url and decode the rest of it
                        //(an encoded + becomes %252B, which the two decode passes turn into a +)
                        if(isPDFexport){
                        	url = url.replaceAll("\\+", " ");
                            url = url.replaceAll("%2B", "%252B");
                            
                            try{
                                 url = URLDecoder.decode(url, "UTF-8");
                                 url = URLDecoder.decode(url, "UTF-8");
                            }catch(java.io.UnsupportedEncodingException e){
                                 //just leave it as it is...
                            }
                        }

                        if(params.get("2") != null){
                              // Only the first letter counts: "Left" gives left and "right" gives
                              // right, anything else keeps center, and an empty value makes
                              // substring throw into the error image.
                              String alignParam = params.get("2").toString().substring(0,1).toLowerCase();
                              if(alignParam.equals("l")){
                                  align = "left";
                              }
                              if(alignParam.equals("r")){
                                  align = "right";
                              }
                        }
                        if(params.get("3") != null){
                              String widthParam = Encode.forHtml(params.get("3").toString());
                              // Encoded width such as 400 becomes the fragment width="400" with a
                              // leading space, appended directly after the src attribute; without
                              // parameter "3" no width attribute is written.
                              widthString = " width=\"" + widthParam + "\"";
                        }
                        
                        
                        // On screen the image sits in an anchor named after the mockup so links
                        // can target it; the export markup leaves the anchor out.
                        if (!isPDFexport) {
                            result = result + "<div class=\"torrovel_mockup\" align=\""+align+"\"><a class=\"torrovel_mockup\" name=\"mockup_" + Encode.forHtml(mockupID) + "\"><img class=\"torrovel_mockup\" src=\"" + Encode.forHtmlAttribute(url) + "\"" + widthString +"/></a><br/>";
                        }else{
                            result = result + "<div class=\"torrovel_mockup\" align=\""+align+"\"><img class=\"torrovel_mockup\" src=\"" + Encode.forHtmlAttribute(url) + "\"" + widthString +"/><br/>";
                        }
                        
                        // The edit link needs major version 3, page edit permission, the latest
                        // page version, a license allowance and display output; exports and
                        // historic views never get it.
                        if (versionNumber.equals("3") && 
                        	_permissionManager.hasPermission(user, Permission.EDIT, contentObject) &&
                        	isLatestVersion && 
                        	_licenseManager.canAddOrEdit(user)
                        	&&
                        	renderContext.getOutputType().equals("display")
                        	) {
                            result = result +
                            "<a class=\"torrovel_mockup_link\" href=\"" + contextPath + "/plugins/servlet/mockups?do=edit3&mockup=" + Encode.forHtml(mockupID) + "&page=" + contentObject.getIdAsString() + "\">edit this mockup</a>";
                        }
    
                        // Closes the div opened by either image variant, after the optional edit
                        // link so the link stays inside it.
                        result = result + "</div>";
    
                    // The chain shows at most one notice, the first whose condition holds; a
                    // key-disabled license matches first and leaves the result unchanged.
                    if (_licenseManager.isDisabledByKey())
                    {
                        result = "" + result;
                    }
                        
                    else if (_licenseManager.isMaintenanceExpired())
                        {
                            String renewPluginUri = _licenseManager.getRenewPluginUri();
                        result = result + "<div style=\"background-color:#fcc;text-align:center;clear:both;margin:0px auto;\"><b>EULA Violation:</b> This version of Torrovel Wireframes for Confluence is more recent than what your license allows.<br/>Please <a href=\""+contextPath+"/wiki/contactadministrators.action\" target=\"_blank\">contact your Confluence administrators</a> so that they can <a href=\""+renewPluginUri+"\" target=\"_blank\">purchase a maintenance license</a> and make this annoying message disappear. :)</div>";
                    }
                        else if (_licenseManager.isViolatingLicensedUsersNumber())
                        {
                        // Both the licensed user count and the editors group size come from the
                        // license manager at render time.
                        result = result + "<div style=\"background-color:#fcc;text-align:center;clear:both;margin:0px auto;\"><b>EULA Violation:</b> your license for Torrovel Wireframes is for "+_licenseManager.getTorrovelUsers()+" users, but the torrovel-mockups-editors group contains "+_licenseManager.getEditorsGroupSize()+" members.<br/>You must either remove some users from the group or <a href=\"http://torrovel.com/buy/?p=cu\" target=\"_blank\">upgrade your license</a>.</div>";
                    }
                    else if ((_licenseManager.isTrial()))
                    {
                        String buyPluginUri = _licenseManager.getBuyPluginUri();
                        // During a trial, users the license still allows see a purchase
                        // invitation, others see the expired notice.
                        if (_licenseManager.canAddOrEdit(user))
                        {
                            result = result + "<div style=\"background-color:#fcc;text-align:center;clear:both;width:450px;margin:0px auto;\"><b>EVALUATION LICENSE</b> - Are you enjoying Torrovel Wireframes?<br/>Please consider <a href=\"" + buyPluginUri + "\" target=\"_blank\">purchasing it</a> today.</div>";
                        }
                        else
                        {
                            result = result + "<div style=\"background-color:#fcc;text-align:center;clear:both;width:450px;margin:0px auto;\"><b>EVALUATION LICENSE EXPIRED</b> <br/> <a href=\"" + buyPluginUri + "\" target=\"_blank\">buy Torrovel Wireframes</a> now to continue editing your mockups.</div>";
                        }
                    }
                    else if ((_licenseManager.isMarketPlaceExpired()))
                    {
                        result = result + "<div style=\"background-color:#fcc;text-align:center;clear:both;width:450px;margin:0px auto;\"><b>LICENSE EXPIRED</b> <br/> <a href=\"http://torrovel.com/buy/?p=c\">buy Torrovel Wireframes</a> now to continue editing your mockups.</div>";
                    }
                        
                    }
                    
                    
            }
        }catch(Exception e){
        	// Builds the error image from the render context's base URL because contextPath is
        	// declared inside the try and is out of scope here; the same URL also serves as the
        	// anchor name.
        	String errorImage = renderContext.getBaseUrl() + "/download/resources/com.torrovel.confluence.plugins.mockups/error.png";
            result += "<div class=\"torrovel_mockup\" align=\"center\"><a class=\"torrovel_mockup\" name=\""+errorImage+"\"><img class=\"torrovel_mockup\" src=\"" + errorImage + "\"/><br/></div>";
        }
        
        return result;
    }
	
	/**
	 * Returns the title of the first latest-version attachment named
	 * torrovel_wireframe_<resource>_<branch>.png or torrovel_<resource>_<branch>.png. For resource
	 * 42 with no branch, that is torrovel_wireframe_42_Master.png or torrovel_42_Master.png.
	 * Returns null when resourceID is null, when nothing matches, or when any exception occurs;
	 * exceptions are only logged.
	 */
	String getUniqueFileNameFromIDs(ContentEntityObject contentObject, String resourceID, String branchID){
        
        // Stays null unless an attachment matches; an exception while listing or reading
        // attachments also leaves it null.
        String ret = null;
        
        try{
        
            if(resourceID != null){
                
                // Only the latest version of each attachment is searched, so titles that exist
                // only on older versions are not found.
                List<Attachment> attachments = _attachmentManager.getLatestVersionsOfAttachments(contentObject);
                
                branchID = (branchID == null) ? "Master" : branchID;
                                
                // The first title matching either naming form wins, in the order the attachment
                // manager returns them.
                for(Attachment att : attachments ){
                    if(att.getTitle().equals("torrovel_wireframe_" + resourceID + "_" + branchID + ".png") ||
                       att.getTitle().equals("torrovel_" + resourceID + "_" + branchID + ".png")
                       ){
                        ret = att.getTitle();
                        break;
                    }
                }
            
            }
            
        }catch(Exception e){
        	_logger.warn("Unexpected exception: " + e.getMessage());
        }
        
        return ret;
    }
	
	/**
	 * Scales each number in the coords attribute of an HTML area tag by widthRatio and keeps the
	 * rest of the tag. The tag must contain coords=" and a closing quote immediately followed by "
	 * href; each coordinate must be an integer.
	 */
	String modifyCoordinates(String areaTag, float widthRatio) throws UnsupportedEncodingException {

        String result = "";
        
        //e.g. <area shape="rect" coords="179,154,316,186" href="First%20page.html">
        
        String pre = areaTag.substring(0,areaTag.indexOf("coords=\"") + "coords=\"".length());
        
        String coords = areaTag.substring(areaTag.indexOf("coords=\"") + "coords=\"".length());
        
        coords = coords.substring(0, coords.indexOf("\""));     
        
        // post starts at the quote that closes coords, which must be directly followed by " href
        // for this split to work.
        String post = areaTag.substring(areaTag.indexOf("\" href"));   
        
        String modifiedCoords = "";
        String[] coordsArray = coords.split(",");
        for(int i=0; i < coordsArray.length; i++) {
        	// Math.round rounds halves up: with ratio 0.5, coords 179,154,316,186 become
        	// 90,77,158,93.
        	modifiedCoords += Math.round(Integer.parseInt(coordsArray[i]) * widthRatio) + ",";
        }
        // Drops the comma added after the last coordinate; an empty coords value still yields one
        // entry, whose parse throws before this point.
        modifiedCoords = modifiedCoords.substring(0, modifiedCoords.length() - 1);

        result += pre + modifiedCoords + post;
            
		return result;
    }

}
