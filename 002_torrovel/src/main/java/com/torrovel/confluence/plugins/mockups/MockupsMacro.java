/*
 * Renders a Confluence macro as block HTML in one of three modes, chosen by its parameters. With
 * no "Name", it either shows a placeholder asking for configuration, a static image for PDF and
 * Word output, or an iframe wrapper rendered from a Velocity template that points at a preview
 * servlet. With a "Name" but an empty positional parameter "0", editors see a create icon.
 * Otherwise the PNG attachment named after "0", optionally at version "1", becomes an image with
 * the alignment from "2" and the width from "3", an optional edit link and a license footer.
 * Managers come in through setters before execute runs, and any exception inside the main block
 * turns the output into an error image.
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
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;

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

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returning false from isInline and hasBody makes Confluence treat this as a block macro without a
 * body, so the body argument of execute is never used.
 */
public class MockupsMacro extends BaseMacro {

	/**
	 * Looks up attachments, either by exact title (optionally at a version) or as the
	 * latest-version list scanned by getUniqueFileNameFromIDs.
	 */
	protected AttachmentManager _attachmentManager;
	private PermissionManager _permissionManager;
	/**
	 * Only the license-state check in the preview path tests this for null; every other path calls
	 * it directly, so it must be injected before rendering.
	 */
	private MockupsLicenseManager _licenseManager;
	private TemplateRenderer _templateRenderer;
	/**
	 * Supplies the global base URL whose path becomes the context path that prefixes every link
	 * and image URL built in execute.
	 */
	private SettingsManager _settingManager;

	private static final Logger _logger = LoggerFactory.getLogger(MockupsMacro.class);

	public boolean isInline() {
		return false;
	}

	/**
	 * Setter injection: execute reads each of these managers, so all must be set before the macro
	 * renders.
	 */
	public void setSettingsManager(SettingsManager p_settingManager) {
		_settingManager = p_settingManager;
	}

	public void setMockupsLicenseManager(MockupsLicenseManager p_mockupsLicenseManager) {
		this._licenseManager = p_mockupsLicenseManager;
	}

	public void setAttachmentManager(AttachmentManager p_attachmentManager) {
		this._attachmentManager = p_attachmentManager;
	}

	public void setPermissionManager(PermissionManager p_permissionManager) {
		this._permissionManager = p_permissionManager;
	}

	public void setTemplateRenderer(TemplateRenderer p_templateRenderer) {
		this._templateRenderer = p_templateRenderer;
	}

	public boolean hasBody() {
		return false;
	}

	/**
	 * With no body, NO_RENDER only states that nothing is pre-rendered for this macro.
	 */
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	/**
	 * Reads the whole stream into one string as UTF-8 and does not close it, so the caller keeps
	 * ownership of the stream.
	 */
	protected static String slurp(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		char[] b = new char[4096];
		// Reads 4096-character chunks until read returns -1. The reader decodes UTF-8 and keeps a
		// character split between two reads whole.
		for (int n; (n = reader.read(b)) != -1; ) {
			out.append(b, 0, n);
		}
		return out.toString();
	}

	@SuppressWarnings("rawtypes")
	public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
		// Each branch appends HTML to this string. Some paths add nothing (the create branch
		// without edit permission), and then an empty string is returned.
		String res = "";

		String rawParam = params.get(": = | RAW | = :").toString();
		try {
			// A render context that is not a PageContext throws ClassCastException here, and the
			// outer catch turns that into the error image.
			ContentEntityObject contentObject = ((PageContext) renderContext).getEntity();
			boolean isLatestVersion = contentObject.isLatestVersion();
			String contentID = Long.toString(contentObject.getContentId().asLong());
			URL baseUrl = new URL(_settingManager.getGlobalSettings().getBaseUrl());
			String contextPath = baseUrl.getPath();
			// A mismatch is only logged. Rendering keeps using the path taken from the base URL.
			if (!contextPath.equals(renderContext.getSiteRoot()))
				_logger.warn("WARNING: baseUrl path differ renderContext.getSiteRoot(): " + contextPath + " " + renderContext.getSiteRoot());
			User user = AuthenticatedUserThreadLocal.get();
			String versionNumber = com.atlassian.confluence.util.GeneralUtil.getVersionNumber();
			//The line below returns the major version number.
			versionNumber = versionNumber.substring(0, versionNumber.indexOf("."));
			String nameParameter = (String) params.get("Name");
			// A missing or empty "Name" selects the resource/branch mode. A non-empty "Name"
			// selects the positional-parameter mode further down.
			boolean isNewMacro = (nameParameter == null) || nameParameter.isEmpty();
			if (isNewMacro) {
				StringWriter stringWriter = new StringWriter();
				String alignment = (String) params.get("Alignment");
				String width = (String) params.get("Width");
				String view = (String) params.get("view");
				//New macro
				String initialResourceID = (String) params.get("initialResourceID");
				String initialBranchID = (String) params.get("initialBranchID");
				String platformArchiveID = (String) params.get("platformArchiveID");
				String platformArchiveName = (String) params.get("platformArchiveName");

				String resourceName = "the selected";

				// Only when both IDs are absent is the placeholder shown. One of them being set is
				// enough to attempt the exported image lookup.
				if ((initialResourceID == null) && (platformArchiveID == null)) { //What this really means is: "if this is a new macro, display it in the 'to configure' state."
					//this is a placeholder pic that the user will see until he clicks on configure and selects a mockup;
					String png = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png";
					res += "<div align=\"center\"><img style=\"width: 128px\" class=\"torrovel_mockup\" src=\"" + png + "\"/></div>";
					res += "<div style=\"text-align: center; position: relative; top: 10px;\" class=\"error\"><span class=\"error\">Please configure the Mockdraw Studio macro and select the wireframe to show. <a target='_blank' href='https://docs.mockdraw.example/confluence/macro'>Learn more</a></span></div>";

				} else {

					// Returns null when no attachment matches, which the next check treats the
					// same as an empty name.
					String exportedPngFilename = getUniqueFileNameFromIDs(contentObject, initialResourceID, initialBranchID);

					if ((exportedPngFilename != null) && (!exportedPngFilename.isEmpty())) {
						String exportedPngUrl = null;

						// Grid view shows the static icon instead of the export. Otherwise a
						// lookup that finds no attachment makes getDownloadPath throw, and the
						// outer catch renders the error image.
						if ((view != null) && view.equals("grid")) {
							exportedPngUrl = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png";
						} else {
							Attachment exportedPngAttachment = _attachmentManager.getAttachment(contentObject, exportedPngFilename);
							exportedPngUrl = contextPath + exportedPngAttachment.getDownloadPath();
						}

						//TODO refactor the whole macro and use static image generation thingie for PDF
						boolean isPDFexport = (renderContext.getOutputType().equals("pdf")) || (renderContext.getOutputType().equals("word"));
						// PDF and Word exports replace '+' with a space first and only then turn
						// "%2B" into "%252B", which the two decode passes turn into '+', not a
						// space. The two decode passes undo double percent-encoding, e.g. "%2520"
						// becomes "%20", then a space.
						if (isPDFexport) {
							exportedPngUrl = exportedPngUrl.replaceAll("\\+", " ");
							exportedPngUrl = exportedPngUrl.replaceAll("%2B", "%252B");
							try {
								exportedPngUrl = URLDecoder.decode(URLDecoder.decode(exportedPngUrl, "UTF-8"), "UTF-8");
							} catch (UnsupportedEncodingException e) {}

							// Width defaults to 600 only for the static export image. The preview
							// path passes an absent width on as "".
							width = (width == null) ? "600" : width;
							res += "<div class=\"torrovel_mockup\" align=\"" + StringEscapeUtils.escapeHtml(alignment) + "\">"
								+ "<img class=\"torrovel_mockup\" src=\"" + StringEscapeUtils.escapeHtml(exportedPngUrl) + "\" width=\"" + StringEscapeUtils.escapeHtml(width) + "\"/>"
								+ "<br/></div>";
						} else {

							try {

								Map contextMap = new HashMap();

								String xdm_e = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), "").toString();
								String lic = "active";
								String licenseMessage = "";
								// The license becomes "inactive" when a manager is present and any
								// of these hold: the user cannot add or edit, maintenance has
								// expired, or the licensed user count is exceeded.
								if ((_licenseManager != null) && (!(_licenseManager.canAddOrEdit(user) && !_licenseManager.isMaintenanceExpired() && !_licenseManager.isViolatingLicensedUsersNumber()))) {
									lic = "inactive";
									_licenseManager.getLicenceMessage(user);
								}

								// Permission for the preview needs both page edit rights and a
								// license that lets this user add or edit.
								boolean hasPermission = (_permissionManager.hasPermission(user, Permission.EDIT, contentObject) && _licenseManager.canAddOrEdit(user));

								// UriBuilder rejects null query values, so absent IDs are sent as
								// "" and every key is always present in the preview URL.
								platformArchiveID = (platformArchiveID == null) ? "" : platformArchiveID;
								platformArchiveName = (platformArchiveName == null) ? "" : platformArchiveName;
								initialResourceID = (initialResourceID == null) ? "" : initialResourceID;
								initialBranchID = (initialBranchID == null) ? "" : initialBranchID;

								// queryParam encodes each value. The same PNG URL is sent as both
								// pngURL and downloadLink, and an anonymous viewer is sent as
								// "anonymous".
								URI uri = UriBuilder.fromPath(contextPath + "/plugins/servlet/com.torrovel.mockups.macro.preview")
									.queryParam("platformArchiveID", platformArchiveID)
									.queryParam("platformArchiveName", platformArchiveName)
									.queryParam("initialResourceID", initialResourceID)
									.queryParam("initialBranchID", initialBranchID)
									.queryParam("Alignment", ((alignment == null) ? "" : alignment))
									.queryParam("Width", ((width == null) ? "" : width))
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
								// The template receives only these two keys: the preview URL and
								// the iframe ID.
								contextMap.put("url", uri.toString());
								//Unique iFrame ID, so that several macro instances on the same page don't step on each other's toes when managing size
								String iFrameID = "torrovelMockupsMacroPreviewIFrame_" + UUID.randomUUID();
								contextMap.put("iFrameID", iFrameID);
								_templateRenderer.render("/templates/TorrovelMockupsMacroPreviewWrapper.vm", contextMap, stringWriter);
								// Any failure while building the URL or rendering the template is
								// caught below and replaced by the broken-link block.
								res += stringWriter.toString();

							} catch (Exception e) {
								// resourceName is still the fixed text "the selected" at this
								// point, so the message never names the actual resource.
								String errorImage = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/broken_link.png";
								res += "<div align=\"center\"><img style=\"width: 500px\" class=\"torrovel_mockup\" src=\"" + errorImage + "\"/></div>";
								res += "<div style=\"text-align: center; position: relative; top: -30px;\" class=\"error\">"
									+ "<span class=\"error\">Exported image for "
									+ StringEscapeUtils.escapeHtml(resourceName)
									+ " wireframe not found. Did someone delete it?</span></div>";

							}

						}

					} else {
						// Reached when no attachment title matches the resource and branch IDs,
						// e.g. after the export was deleted.
						String errorImage = contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/broken_link.png";
						res += "<div align=\"center\"><img style=\"width: 500px\" class=\"torrovel_mockup\" src=\"" + errorImage + "\"/></div>";
						res += "<div style=\"text-align: center; position: relative; top: -30px;\" class=\"error\">"
							+ "<span class=\"error\">Exported image for "
							+ StringEscapeUtils.escapeHtml(resourceName)
							+ " wireframe not found. Did someone delete it?</span></div>";

					}

				}

			} else if ((rawParam.length() == 0) || (params.get("0") == null) || (params.get("0").toString().equals(""))) {
				//If user has edit permission, we help them create a new mockup
				if (_permissionManager.hasPermission(user, Permission.EDIT, contentObject) && _licenseManager.canAddOrEdit(user)) {
					// Only major version "3" gets a clickable link to the add servlet for this
					// page. Other versions get a small static icon. Viewers without edit and
					// license rights get an empty result.
					if (versionNumber.equals("3")) {
						res = "<div align=\"center\" class=\"torrovel_mockup\">"
							+ "<a class=\"torrovel_mockup\" href=\"" + contextPath + "/plugins/servlet/mockups?do=add&page=" + contentObject.getIdAsString() + "\">"
							+ "<img class=\"torrovel_mockup\" src=\"" + contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/newmockup.png\">"
							+ "</a></div>";
					} else {
						res = "<div align=\"center\" class=\"torrovel_mockup\">"
							+ "<img class=\"torrovel_mockup\" src=\"" + contextPath + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_24x24.png\"></div>";
					}
				}

			} else {

				// The positional parameter "0" is the mockup ID. It is known to be non-empty here
				// because of the branch condition above.
				String mockupID = params.get("0").toString();
				// The attachment name is built from the HTML-escaped ID, so "a&b" is looked up as
				// "mockup_a&amp;b.png".
				String mockupPNG = "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".png";
				// Same naming rule as the PNG. When no .bmml exists, the .xml name is tried next.
				String mockupBMML = "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".bmml";

				// Stays -1 when no version parameter is given, and then appears as "(version -1)"
				// in the not-found message.
				int versionID = -1;
				Attachment thePNG;

				if (params.get("1") != null) {
					// A non-numeric version throws NumberFormatException, which the outer catch
					// renders as the error image.
					versionID = Integer.parseInt(params.get("1").toString());
					if (isLatestVersion) {
						thePNG = _attachmentManager.getAttachment(contentObject, mockupPNG, versionID);
						Attachment theBMML = _attachmentManager.getAttachment(contentObject, mockupBMML, versionID);
						if (theBMML == null) //there may not be a bmml file
						//the bmml file may have an xml extension instead
						{
							theBMML = _attachmentManager.getAttachment(contentObject, "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".xml", versionID);
						}
					} else {
						// When an older page version is rendered, the attachments are looked up on
						// the latest version of the page instead of the old one.
						ContentEntityObject latestVersionPage = (ContentEntityObject) contentObject.getLatestVersion();
						thePNG = _attachmentManager.getAttachment(latestVersionPage, mockupPNG, versionID);
						Attachment theBMML = _attachmentManager.getAttachment(latestVersionPage, mockupBMML, versionID);
						if (theBMML == null) //there may not be a bmml file
						//the bmml file may have an xml extension instead
						{
							theBMML = _attachmentManager.getAttachment(latestVersionPage, "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".xml", versionID);
						}
					}

				} else {
					thePNG = _attachmentManager.getAttachment(contentObject, mockupPNG);
					//TODO: Fix this code duplication.
					Attachment theBMML = _attachmentManager.getAttachment(contentObject, mockupBMML);
					if (theBMML == null) //there may not be a bmml file
					//the bmml file may have an xml extension instead
					{
						theBMML = _attachmentManager.getAttachment(contentObject, "mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".xml");
					}
				}

				// A missing PNG produces only the error text, with no image, edit link or license
				// footer.
				if (thePNG == null) {
					res += "<div class=\"error\"><span class=\"error\">Mockup image file mockup_" + StringEscapeUtils.escapeHtml(mockupID) + ".png (version " + versionID + ") not found. Did someone delete it?</span></div>";
				} else {
					String url = contextPath + thePNG.getDownloadPath();
					// Only "pdf" is handled here, so a Word export keeps the encoded URL
					// unchanged.
					boolean isPDFexport = renderContext.getOutputType().equals("pdf");
					//Word export is not handled here
					if (isPDFexport) {
						// An encoded '+' becomes "%252B", which the two decode passes turn into '+'.
						url = url.replaceAll("\\+", " ");
						url = url.replaceAll("%2B", "%252B");
						try {
							url = URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8");
						} catch (UnsupportedEncodingException e) {}
					}


					String align = "center";
					if (params.get("2") != null) {
						// Only the first letter counts, case-insensitively: "Left" gives left,
						// "r…" gives right, anything else stays center. An empty value makes
						// substring throw, which the outer catch handles.
						String alignParam = params.get("2").toString().substring(0, 1).toLowerCase();
						if (alignParam.equals("l")) {
							align = "left";
						}
						if (alignParam.equals("r")) {
							align = "right";
						}
					}

					String widthString = "";
					if (params.get("3") != null) {
						// The width is HTML-escaped and emitted as an attribute only when
						// parameter "3" exists. Otherwise the image keeps its natural size.
						String widthParam = StringEscapeUtils.escapeHtml(params.get("3").toString());
						widthString = " width=\"" + widthParam + "\"";
					}
					// In on-screen output the image sits inside an anchor named mockup_<id>, so
					// the page can link to that mockup.
					if (!isPDFexport) {
						res += "<div class=\"torrovel_mockup\" align=\"" + align + "\">"
							+ "<a class=\"torrovel_mockup\" name=\"mockup_" + StringEscapeUtils.escapeHtml(mockupID) + "\">"
							+ "<img class=\"torrovel_mockup\" src=\"" + StringEscapeUtils.escapeHtml(url) + "\"" + widthString + "/></a>"
							+ "<br/>";
					} else {
						//in case of PDF export, there is no link for the picture: PDF files are really static
						res += "<div class=\"torrovel_mockup\" align=\"" + align + "\">"
							+ "<img class=\"torrovel_mockup\" src=\"" + StringEscapeUtils.escapeHtml(url) + "\"" + widthString + "/>"
							+ "<br/>";
					}

					//TODO Make sure permission and license checks are also in EditMockup and AddMockup servlets, better sooner than later
					if (versionNumber.equals("3")
						&& _permissionManager.hasPermission(user, Permission.EDIT, contentObject)
						&& isLatestVersion
						&& _licenseManager.canAddOrEdit(user)
						&& (renderContext.getOutputType().equals("display"))
						) {
						// Shown only when all five conditions hold: major version "3", edit
						// permission, the latest page version, a license allowing this user to
						// edit, and "display" output.
						res += "<a class=\"torrovel_mockup_link\" href=\"" + contextPath + "/plugins/servlet/mockups?do=edit3&mockup=" + StringEscapeUtils
							.escapeHtml(mockupID) + "&page=" + contentObject.getIdAsString() + "\">edit this mockup</a>";
					}

					// Closes the div opened by either image branch, after the optional edit link,
					// so the link stays inside the aligned block.
					res += "</div>";

					// The footer is chosen by the first matching license state, in this order:
					// disabled by key (no footer), maintenance expired, too many users, trial,
					// marketplace expired. Otherwise no footer is added.
					if (_licenseManager.isDisabledByKey()) {
						//Do not display a footer
						res = "" + res;
					} else if (_licenseManager.isMaintenanceExpired()) {
						// The renew link comes from the license manager, while the contact link is
						// built on the context path.
						String renewPluginUri = _licenseManager.getRenewPluginUri();
						res += "<div style=\"background-color:#fcc;text-align:center;clear:both;margin:0px auto;\">" +
							"<b>EULA Violation:</b> This version of Mockdraw Studio for Confluence is more recent than what your license allows." +
							"<br/>Please <a href=\"" + contextPath + "/wiki/contactadministrators.action\" target=\"_blank\">contact your Confluence administrators</a> so that they can <a href=\"" + renewPluginUri + "\" target=\"_blank\">purchase a maintenance license</a> and make this annoying message disappear. :)" +
							"</div>";
					} else if (_licenseManager.isViolatingLicensedUsersNumber()) {
						// The message shows the licensed user count next to the current size of
						// the editors group, both taken from the license manager.
						res += "<div style=\"background-color:#fcc;text-align:center;clear:both;margin:0px auto;\">" +
							"<b>EULA Violation:</b> your license for Mockdraw Studio is for " + _licenseManager.getTorrovelUsers() + " users" +
							", but the torrovel-mockups-editors group contains " + _licenseManager.getEditorsGroupSize() + " members." +
							"<br/>You must either remove some users from the group or <a href=\"http://mockdraw.example/buy/?p=cu\" target=\"_blank\">upgrade your license</a>." +
							"</div>";
					} else if (_licenseManager.isTrial()) {
						String buyPluginUri = _licenseManager.getBuyPluginUri();
						// During a trial, users who may still edit see the purchase prompt.
						// Everyone else sees the expired wording with the buy link.
						if (_licenseManager.canAddOrEdit(user)) {
							res += "<div style=\"background-color:#fcc;text-align:center;clear:both;width:450px;margin:0px auto;\">"
								+ "<b>EVALUATION LICENSE</b> - Are you enjoying Mockdraw Studio?"
								+ "<br/>Please consider <a href=\""
								+ buyPluginUri + "\" target=\"_blank\">purchasing it</a>"
								+ " today."
								+ "</div>";
						} else {
							res += "<div style=\"background-color:#fcc;text-align:center;clear:both;width:450px;margin:0px auto;\">"
								+ "<b>EVALUATION LICENSE EXPIRED</b> "
								+ "<br/> <a href=\""
								+ buyPluginUri + "\" target=\"_blank\">buy Mockdraw Studio</a>"
								+ " now to continue editing your mockups."
								+ "</div>";
						}
					} else if (_licenseManager.isMarketPlaceExpired()) {
						res += "<div style=\"background-color:#fcc;text-align:center;clear:both;width:450px;margin:0px auto;\">"
							+ "<b>LICENSE EXPIRED</b> "
							+ "<br/> <a href=\"http://mockdraw.example/buy/?p=c\">buy Mockdraw Studio</a>"
							+ " now to continue editing your mockups."
							+ "</div>";
					}
				}
			}
		} catch (Exception e) {
			// contextPath is declared inside the try block and is out of scope here, so the error
			// image is built from the render context's base URL instead.
			String errorImage = renderContext.getBaseUrl() + "/download/resources/com.torrovel.confluence.plugins.mockups/error.png";
			res += "<div class=\"torrovel_mockup\" align=\"center\">"
				+ "<a class=\"torrovel_mockup\" name=\"" + errorImage + "\">"
				+ "<img class=\"torrovel_mockup\" src=\"" + errorImage + "\"/>"
				+ "<br/>"
				+ "</div>";
		}
		return res;
	}

	/**
	 * Returns the title of the first latest-version attachment matching either naming pattern,
	 * with the branch defaulting to "Master". Resource "42" with no branch matches
	 * "torrovel_wireframe_42_Master.png" or "torrovel_42_Master.png". A null resource ID, no match
	 * or any exception (logged as a warning) returns null.
	 */
	String getUniqueFileNameFromIDs(ContentEntityObject contentObject, String resourceID, String branchID) {
		String ret = null;
		try {
			if (resourceID != null) {
				@SuppressWarnings("rawtypes")
				List attachments = _attachmentManager.getLatestVersionsOfAttachments(contentObject);
				branchID = ((branchID == null) ? "Master" : branchID);
				for (Object o : attachments) {
					Attachment att = (Attachment) o;
					// The title must match exactly, so a different branch or extension never
					// matches. Of the attachments returned, only the first match is used.
					if ((att.getTitle().equals("torrovel_wireframe_" + resourceID + "_" + branchID + ".png")) || (att.getTitle().equals("torrovel_" + resourceID + "_" + branchID + ".png"))) {
						ret = att.getTitle();
						break;
					}
				}
			} // end if resourceID != null
		} catch (Exception e) {
			_logger.warn("Unexpected exception: " + e.getMessage());
		}
		return ret;
	}


	/**
	 * Scales every number in an image-map area's coords attribute by the ratio and keeps the rest
	 * of the tag. Coords "0,0,47,47" at 0.5 become "0,0,24,24", because Math.round(23.5) is 24.
	 * The tag must contain coords=" and a later " href, and every coordinate must be an integer,
	 * or a substring or parseInt call throws.
	 */
	String modifyCoordinates(String p_areaTag, float p_widthRatio) throws UnsupportedEncodingException {
//Input string looks like <area shape="rect" coords="0,0,47,47" href="#mk_QUICK_1" />
		String res = "";
		// The prefix includes the eight characters of coords=", so the new numbers are inserted
		// directly after the opening quote.
		String pre = p_areaTag.substring(0, p_areaTag.indexOf("coords=\"") + 8);
		String coords = p_areaTag.substring(p_areaTag.indexOf("coords=\"") + 8);
		coords = coords.substring(0, coords.indexOf("\""));
		// The suffix starts at the quote before href, which restores the closing quote of the
		// coords value.
		String post = p_areaTag.substring(p_areaTag.indexOf("\" href"));

		String modifiedCoords = "";
		String coordsArray[] = coords.split(",");
		for (int i = 0; i < coordsArray.length; i++) {
			modifiedCoords += java.lang.Math.round(Integer.parseInt(coordsArray[i]) * p_widthRatio) + ",";
		}
		// Drops the trailing comma added after the last coordinate. An empty coords value never
		// gets here, because parseInt of "" throws first.
		modifiedCoords = modifiedCoords.substring(0, modifiedCoords.length() - 1);

		res = res + pre + modifiedCoords + post;

		return res;
	}
}
