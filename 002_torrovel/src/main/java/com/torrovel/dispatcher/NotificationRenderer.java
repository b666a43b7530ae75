/*
 * Builds the subject line and the HTML email body that sum up a batch of activity events for one
 * recipient. The caller first sets the platform kind, archive name and ID, container URLs and
 * project list through the setters, then calls getSubject and getHtml. Both calls share
 * _makeNewActivitiesString, which counts how many events mention the recipient and how many do
 * not. getHtml wraps _getBodyContent, which turns each supported event into a table row through
 * _getEventRenderer and _getIconSrc, then adds a footer chosen by the platform kind. Display names
 * come from _getNameFromKey, which searches _projects for the project whose ID matches
 * _platformArchiveID.
 */
package com.torrovel.dispatcher;

import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;

public class NotificationRenderer {

  /**
   * The subject limit. Anything longer is cut to its first 497 characters, trimmed, and given an
   * ellipsis; a 600-character subject becomes at most 498 characters.
   */
  private static final int EMAIL_SUBJECT_MAX_LENGTH = 500;
  /**
   * Project objects, each holding "projectId" and a "users" list. Only _getNameFromKey reads them,
   * and it iterates the list directly, so this must be set before any event is rendered.
   */
  private List<JSONObject> _projects;
  protected String _productName;
  private String _platformArchiveName;
  private String _platformArchiveID;
  private String _platformSiteID;
  /**
   * Compared with equals in most rendering steps, so it must be set before rendering. "gd" enables
   * links into the container; "jira", "jira-server", "confluence" and "confluence-server" change
   * the wording and the footer.
   */
  private String _platformKind;
  /**
   * The prefix for every state URL built here, such as the project, comment, wireframe and
   * settings links, and for the notification settings pages of the confluence kinds.
   */
  private String _containerBaseUrl;
  /**
   * The project link for every kind except "gd", which builds its own link from the base URL
   * instead.
   */
  private String _containerPageUrl;
  private String _containerId;

  public void set_containerPageUrl(String _containerPageUrl) {
    this._containerPageUrl = _containerPageUrl;
  }

  public void set_containerId(String _containerId) {
    this._containerId = _containerId;
  }

  public void set_containerBaseUrl(String _containerBaseUrl) {
    this._containerBaseUrl = _containerBaseUrl;
  }
  public void set_platformArchiveName(String _platformArchiveName) {
    this._platformArchiveName = _platformArchiveName;
  }

  public void set_platformKind(String _platformKind) {
    this._platformKind = _platformKind;
  }

  public void set_platformArchiveID(String _platformArchiveID) {
    this._platformArchiveID = _platformArchiveID;
  }

  public void set_platformSiteID(String _platformSiteID) {
    this._platformSiteID = _platformSiteID;
  }

  public void set_projects(List<JSONObject> _projects) {
    this._projects = _projects;
  }

  /**
   * Stores only the product name. All other fields start null and must be filled in through the
   * setters.
   */
  public NotificationRenderer(String p_productName) {
    _productName = p_productName;
  }

  /**
   * Appends "s" unless the count is exactly 1, so 1 gives "Mention" while 0 or 3 give "Mentions".
   */
  private String _pluralize(int count, String noun) {
    return noun + (count != 1 ? "s" : "");
  }

  private String _shortenEmailSubject(String subject) {
    return subject.length() > EMAIL_SUBJECT_MAX_LENGTH
        ? subject.substring(0, EMAIL_SUBJECT_MAX_LENGTH - 3).trim() + "…"
        : subject;
  }

  /**
   * Replaces the five HTML-significant characters one by one and returns null for null. Existing
   * entities are escaped again, so "a &amp; b" becomes "a &amp;amp; b".
   */
  private String _escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#x27;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns a summary such as "2 Mentions and 3 New Events on page Specs". With forSubject true
   * the archive name is appended as plain text. Otherwise it is escaped and, except for kind
   * "jira", wrapped in a link to the project.
   */
  private String _makeNewActivitiesString(String email, List<JSONObject> events, boolean forSubject) {
    int numberOfMentions = 0;

    for (JSONObject event : events) {
      // Each event carries its payload under "event", so that key must be present or the next line
      // fails.
      JSONObject eventEvent = (JSONObject) event.get("event");
      List<String> mentions = (List<String>) eventEvent.get("mentions");

      // An event counts once as a mention if its list names the recipient or "all", even when it
      // names both.
      if (mentions != null && (mentions.contains("all") || mentions.contains(email))) {
        numberOfMentions += 1;
      }
    }
    // Every event that is not a mention counts as a new event, whatever its type. Example: 5
    // events with 2 mentions give 3 new events. An empty list leaves both counts at 0, so only the
    // " on ..." part is returned.
    int numberOfEvents = events.size() - numberOfMentions;
    String mentionsString = numberOfMentions > 0 ? numberOfMentions + " " + _pluralize(numberOfMentions, "Mention") : "";
    String eventsString = numberOfEvents > 0 ? numberOfEvents + " " + _pluralize(numberOfEvents, "New Event") : "";
    // The joining " and " appears only when both parts are non-empty, so "1 Mention" and "4 New
    // Events" never get a stray connector.
    String and = numberOfMentions > 0 && numberOfEvents > 0 ? " and " : "";
    // For "gd" the link opens the archive through a state query that holds a JSON object with the
    // archive ID and an "open" action. Other kinds link to the container page.
    String projectUrl = _platformKind.equals("gd")
        ? _containerBaseUrl + "/?state={\"ids\":[\"" + _platformArchiveID + "\"],\"action\":\"open\"}"
        : _containerPageUrl;
    // The noun defaults to "project"; both jira kinds say "issue" and both confluence kinds say
    // "page".
    String projectText = "project";
    if (_platformKind.equals("jira") || _platformKind.equals("jira-server")) {
      projectText = "issue";
    } else if (_platformKind.equals("confluence") || _platformKind.equals("confluence-server")) {
      projectText = "page";
    }
    String projectTitle = forSubject
        ? " on " + projectText + " " + _platformArchiveName
        : " on " + projectText
        + (_platformKind.equals("jira") ? " " + _escapeHtml(_platformArchiveName) + ": " : " <a href=" + projectUrl + ">" + _escapeHtml(_platformArchiveName) + "</a>: ");

    return mentionsString + and + eventsString + projectTitle;
  }

  /**
   * Picks the row icon URL by event type. For addComment and the three edit types a mention of all
   * beats a mention of the recipient. The edit types fall back to the mention icon even without a
   * mention, likeComment ignores both flags, and any other type gets an empty string.
   */
  private String _getIconSrc(String type, boolean isMentionAll, boolean isMention) {
    String iconSrc = "";
    if (type.equals("addComment")) {
      iconSrc = isMentionAll ? "https://static-assets.example/static/megaphone@2x.png"
          : (isMention ? "https://static-assets.example/static/mention@2x.png"
          : "https://static-assets.example/static/addComment@2x.png");
    }
    if (type.equals("editComment") || type.equals("editResourceDescription") || type.equals("editProjectDescription")) {
      iconSrc = isMentionAll ? "https://static-assets.example/static/megaphone@2x.png"
          : "https://static-assets.example/static/mention@2x.png";
    }
    if (type.equals("likeComment")) {
      iconSrc = "https://static-assets.example/static/like@2x.png";
    }

    return iconSrc;
  }

  /**
   * Builds one event's row content as a JSON object with "iconSrc" and "content". Missing context
   * strings default to "" so the URL and name building below never concatenates null.
   */
  private JSONObject _getEventRenderer(String email, String type, JSONObject context) {
    JSONObject renderer = new JSONObject();
    CommentASTRenderer commentASTRenderer = new CommentASTRenderer();
    String content = "";
    List<String> mentions = (List<String>) context.get("mentions");
    List<Object> ast = (List<Object>) context.get("ast");
    String platformArchiveID = (String) context.get("platformArchiveID");
    if (platformArchiveID == null) platformArchiveID = "";
    String userName = (String) context.get("userName");
    if (userName == null) userName = "";
    // The lookup runs on the raw user key before the escaping at the later step, so matches
    // compare unescaped values. If no user matches, the key itself is shown.
    userName = _getNameFromKey(userName, "userName", true);
    JSONObject parentComment = (JSONObject) context.get("parentComment");
    // A parent comment exists only for replies. Its author ID is compared with the recipient's
    // email to detect a reply to the recipient.
    String authorID = parentComment != null ? (String) parentComment.get("authorID") : "";
    if (authorID == null) authorID = "";
    String shortId = (String) context.get("shortId");
    if (shortId == null) shortId = "";
    String shortResourceId = (String) context.get("shortResourceID");
    if (shortResourceId == null) shortResourceId = "";

    boolean isMention = mentions != null && mentions.contains(email);
    boolean isMentionAll = mentions != null && mentions.contains("all");
    // Only an addComment whose parent comment was written by the recipient counts as a reply, and
    // an empty author ID never matches.
    boolean isReply = !authorID.isEmpty() && authorID.equals(email) && type.equals("addComment");
    userName = _escapeHtml(userName);

    if (type.equals("addComment") || type.equals("editComment")) {
      // Wording priority is mention of all, then mention of you, then reply, then "left" for
      // addComment or "edited" for editComment. A reply that also mentions the recipient therefore
      // reads as a mention.
      String text = isMention || isMentionAll
          ? isMentionAll
          ? "<span> mentioned <b>all</b> in </span>"
          : "<span> mentioned <b>you</b> in </span>"
          : isReply
          ? " replied to " : type.equals("addComment") ? " left " : " edited ";
      // Pairs with the wording above, so a reply reads "replied to your comment:" and a plain
      // comment reads "left a comment:".
      String comment = isReply ? "your comment" : "a comment";
      // Adds the event's shortId to the state query so the link opens that specific comment. Only
      // the "gd" kind renders it as a link.
      String commentUrl = _containerBaseUrl + "/?state={\"ids\":[\"" + platformArchiveID + "\"],\"action\":\"open\",\"shortId\":\"" + shortId + "\"}";
      // The comment's "ast" is passed to CommentASTRenderer and its output is placed unchanged
      // inside the grey box under the headline.
      content = "                                 <div>\n" +
          "                                   <div>\n" +
          "                                       <b>" + userName + "</b>" + text + "\n" +
          (_platformKind.equals("gd")
              ? "                                       <a href=" + commentUrl + ">" + comment + ":</a>\n"
              : "                                       " + comment + ":\n") +
          "                                   </div>\n" +
          "                                   <div style=\"padding:0.5rem;border-radius:4px;background-color:#F0F0F0;\">\n" +
          "                                       " + commentASTRenderer.render(ast) + "\n" +
          "                                   </div>\n" +
          "                                 </div>\n";
    } else if (type.equals("editProjectDescription")) {
      // Same mention wording as for comments, but without the reply case, since project notes have
      // no parent comment.
      String text = isMention || isMentionAll
          ? isMentionAll
          ? "<span> mentioned <b>all</b> in </span>"
          : "<span> mentioned <b>you</b> in </span>"
          : " edited ";
      content = "                                 <span>\n" +
          "                                   <div>\n" +
          "                                       <b>" + userName + "</b>" + text + " the Project Notes: \n" +
          "                                   </div>\n" +
          "                                   <div style=\"padding:0.5rem;border-radius:4px;background-color:#F0F0F0;\">\n" +
          "                                       " + commentASTRenderer.render(ast) + "\n" +
          "                                   </div>\n" +
          "                                 </span>\n";
    } else if (type.equals("editResourceDescription")) {
      String text = isMention || isMentionAll
          ? isMentionAll ? "<span> mentioned <b>all</b> in </span>" : "<span> mentioned <b>you</b> in </span>"
          : " edited ";
      // The wireframe name for this event. When it is absent the sentence still reads "wireframe
      // 's Notes".
      String mockupName = (String) context.get("mockupName");
      if (mockupName == null) mockupName = "";
      // Uses "shortResourceId" in the state query, rather than "shortId", so the link opens the
      // wireframe instead of a comment.
      String mockupUrl = _containerBaseUrl + "/?state={\"ids\":[\"" + platformArchiveID + "\"],\"action\":\"open\",\"shortResourceId\":\"" + shortResourceId + "\"}";

      // An empty name adds nothing. "gd" gets an escaped name inside a link, and every other kind
      // gets the escaped name alone.
      String mockup = mockupName.isEmpty()
          ? ""
          : _platformKind.equals("gd") ? "<a href=" + mockupUrl + ">" + _escapeHtml(mockupName) + "</a>" : _escapeHtml(mockupName);
      content = "                                 <span>\n" +
          "                                   <div>\n" +
          "                                       <b>" + userName + "</b>" + text + "wireframe " + mockup + "'s Notes: \n" +
          "                                   </div>\n" +
          "                                   <div style=\"padding:0.5rem;border-radius:4px;background-color:#F0F0F0;\">\n" +
          "                                       " + commentASTRenderer.render(ast) + "\n" +
          "                                   </div>\n" +
          "                                 </span>\n";
    } else if (type.equals("likeComment")) {
      // Built the same way as the comment link. Only "gd" shows it, as "liked your comment"; other
      // kinds say "liked a comment".
      String commentUrl = _containerBaseUrl + "/?state={\"ids\":[\"" + platformArchiveID + "\"],\"action\":\"open\",\"shortId\":\"" + shortId + "\"}";
      content = "                                 <span>\n" +
          "                                   <div>\n" +
          (_platformKind.equals("gd")
              ? "                                       <b>" + userName + "</b> liked your <a href=" + commentUrl + ">comment</a>:\n"
              : "                                       <b>" + userName + "</b> liked a comment:\n") +
          "                                   </div>\n" +
          "                                   <div style=\"padding:0.5rem;border-radius:4px;background-color:#F0F0F0;\">\n" +
          "                                       " + commentASTRenderer.render(ast) + "\n" +
          "                                   </div>\n" +
          "                                 </span>\n";
    }

    // The icon is computed from the same mention flags used for the wording, so the icon and the
    // text agree.
    renderer.put("iconSrc", _getIconSrc(type, isMentionAll, isMention)
    );
    renderer.put("content", content);
    return renderer;
  }

  /**
   * Concatenates one two-cell table row, icon then content, for each event of the five supported
   * types. Events with other or missing types add no row but are still counted in the summary by
   * _makeNewActivitiesString.
   */
  private String _getTableEvents(String email, List<JSONObject> events) {
    String htmlBuilder = "";

    for (JSONObject event : events) {
      JSONObject context = (JSONObject) event.get("event");
      String type = (String) context.get("type");
      if (type != null
          && (type.equals("addComment")
          || type.equals("editComment")
          || type.equals("likeComment")
          || type.equals("editResourceDescription")
          || type.equals("editProjectDescription"))) {
        JSONObject eventRenderer = _getEventRenderer(email, type, context);

        String iconSrc = (String) eventRenderer.get("iconSrc");
        String content = (String) eventRenderer.get("content");

        htmlBuilder = htmlBuilder +
            "                              <tr>\n" +
            "                                <td style=\"width:32px;vertical-align: baseline\" align=\"left\"><img src=\"" + iconSrc + "\"\n" +
            "                                    height=\"20px\" /></td>\n" +
            "                                <td align=\"left\"><span>\n" +
            content +
            "                                  </span>\n" +
            "                                </td>\n" +
            "                              </tr>\n";
      }
    }

    return htmlBuilder;
  }

  private String _getBodyContent(String email, List<JSONObject> events) {

    // The settings link appears only in the "gd" footer. It reuses the state query form with an
    // "openSettings" action.
    String projectSettingsUrl = _containerBaseUrl + "/?state={\"ids\":[\"" + _platformArchiveID + "\"],\"action\":\"openSettings\",\"userId\":\"undefined\"}";
    String projectSettingsLink = "<a href=" + projectSettingsUrl + ">change</a>";
    String tableEvents = _getTableEvents(email, events);
    // Both notification page URLs stay empty for kinds other than the confluence kinds, and are
    // only placed in the footer for those kinds.
    String viewWatchesUrl = _platformKind.equals("confluence") || _platformKind.equals("confluence-server")
        ? _containerBaseUrl + "/users/viewnotifications.action"
        : "";
    String manageNotificationsUrl = _platformKind.equals("confluence") || _platformKind.equals("confluence-server")
        ? _containerBaseUrl + "/users/editmyemailsettings.action"
        : "";
    // An empty email gives a bare "Hello". Otherwise the recipient's first name is looked up by
    // email, so "Jane Doe" gives "Hello, Jane"; with no matching user, the email itself is escaped
    // and shown.
    String greetings = email.isEmpty() ? "Hello" : "Hello, " + _escapeHtml(_getNameFromKey(email, "email", false));
    // The product heading is always present. "gd" adds the settings line and a support line, the
    // jira kinds add a notification settings line, and every other kind, confluence or not, gets
    // the confluence line. Only the confluence kinds add the watch and notification links.
    String footer = "                          <div style=\"margin:32px 0;padding:18px 0 0 0;border-top:1px solid #ddd;\">\n"
        + "                            <h1 style=\"font-size:20px;vertical-align:middle;\"><img src=\"https://static-assets.example/static/torrovel-smiley.png\"\n                                width=\"24\" height=\"24\" alt=\"Torrovel Logo\" style=\"vertical-align:middle;\" /><span style=\"vertical-align:middle;\">\n                                "
        + _productName + "</span></h1>\n"
        + (_platformKind.equals("gd")
        ? "                            <p style=\"font-size:13px;line-height:18px;text-align:left;\">"
        + "You can "
        + projectSettingsLink
        + " what "
        + _productName + " sends to you.</p>\n"
        : "")
        + (_platformKind.equals("gd")
        ? "                            <p style=\"font-size:13px;line-height:18px;text-align:left;\">This notification was sent from\n                              an unmonitored email address. Need help? The <a href=\"https://help.example/\">Torrovel\n                                Support Team</a> is here for you.</p>\n"
        : (_platformKind.equals("jira") || _platformKind.equals("jira-server")
        ? "                            <p style=\"font-size:13px;line-height:18px;text-align:left;\">Torrovel email notifications follow your Atlassian Jira notification settings. <a href=\"https://confluence.atlassian.com/adminjiracloud/configuring-email-notifications-776636790.html\">Learn More</a></p>\n"
        : "                            <p style=\"font-size:13px;line-height:18px;text-align:left;\">Torrovel email notifications follow your Atlassian Confluence notification settings. <a href=\"https://confluence.atlassian.com/doc/watch-pages-spaces-and-blogs-139579.html\">Learn More</a></p>\n"))
        + ((_platformKind.equals("confluence") || _platformKind.equals("confluence-server")) ? "                            <p style=\"font-size:13px;line-height:18px;text-align:left;\"><a href=\""
        + viewWatchesUrl + "\">View watches</a> - <a href=\"" + manageNotificationsUrl + "\">Manage notifications</a></p>\n"
        : "")
        + "                          </div>\n";
    // Nested tables center a column at most 800 pixels wide. The column holds the greeting, then
    // the bold summary from _makeNewActivitiesString, then the event rows and the footer.
    return "<table style=\"border:0;margin:0 auto;padding:16px;\" class=\"container-table\">\n"
        + "          <tbody>\n"
        + "            <tr>\n"
        + "              <td>\n"
        + "                <table style=\"border:0;margin:0 auto;max-width:800px;\">\n"
        + "                  <tbody>\n"
        + "                    <tr>\n"
        + "                      <td>\n"
        + "                        <div style=\"font-family:Helvetica, Arial, sans-serif;margin:18px 0;padding:0 0 18px 0;text-align:left;\">\n"
        + "                          <div style=\"margin:32px 0;padding:0 0 18px 0;border-bottom:1px solid #ddd;font-size:16px;\">\n"
        + "                            <p><strong>" + greetings + "! There&#x27;s new activity in your " + _productName + ".</strong></p>\n"
        + "                          </div>\n"
        + "                            <p style=\"margin-top:32px;font-size:16px\"><span><b>" + (_makeNewActivitiesString(email, events, false)) + "</b></span></p>\n"
        + "                          <table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\n"
        + "                            <tbody>\n"
        + tableEvents
        + "                            </tbody>\n"
        + "                          </table>\n"
        + footer
        + "                        </div>\n"
        + "                      </td>\n"
        + "                    </tr>\n"
        + "                  </tbody>\n"
        + "                </table>\n"
        + "              </td>\n"
        + "            </tr>\n"
        + "          </tbody>\n"
        + "        </table>";
  }

  /**
   * Prefixes the product name in brackets, appends the summary, then applies the length limit.
   * Example: one mention on an issue gives "[Name Notification] 1 Mention on issue X".
   */
  public String getSubject(String email, List<JSONObject> events) {
    return _shortenEmailSubject("[" + _productName + " Notification] " + _makeNewActivitiesString(email, events, true));
  }

  /**
   * Looks up a user by the field named p_key and returns that user's "fullName", or only the part
   * before the first space when fullName is false. When nothing matches, the input value is
   * returned unchanged.
   */
  private String _getNameFromKey(String p_keyValue, String p_key, boolean fullName) {
    List<JSONObject> projects = this._projects;
    String ret = p_keyValue;

    // Each project's "projectId" must be non-null, because equals is called on it.
    for (JSONObject project : projects) {
      String id = (String) project.get("projectId");
      if (id.equals(_platformArchiveID)) {
        List<JSONObject> users = (List<JSONObject>) project.get("users");
        // The user loop does not stop at a match, so if several users share the key, the last one
        // wins.
        for (JSONObject user : users) {
          String key = (String) user.get(p_key);
          if (key != null && key.equals(p_keyValue)) {
            ret = (String) user.get("fullName");
            if (!fullName) {
              int index = ret.indexOf(' ');
              // Requiring index > 0 keeps names that start with a space or have none: "Jane Doe"
              // gives "Jane", and "Jane" stays "Jane".
              if (index > 0) {
                ret = ret.substring(0, index);
              }
            }
          }
        }
        // Only the first project whose ID matches is searched; any later duplicates are ignored.
        break;
      }
    }
    return ret;
  }

  /**
   * The subject is escaped before it becomes the page title, and the body is built before the
   * document shell is joined around it. The result is a complete XHTML document in one string.
   */
  public String getHtml(String subject, String email, List<JSONObject> events) {
    String htmlBuilder = new String();
    String title = _escapeHtml(subject);
    String bodyContent = _getBodyContent(email, events);

    htmlBuilder += "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
        + "<html dir=\"ltr\" xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">";

    // The head carries the styles, including a rule that widens the container table on screens up
    // to 600 pixels. It also has a "gte mso 9" conditional block that allows PNG images and sets
    // 96 pixels per inch.
    htmlBuilder += ""
        + "<head>\n"
        + "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n"
        + "  <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n"
        + "  <meta name=\"viewport\" content=\"width=device-width\" />\n"
        + "\n"
        + "  <title>" + title + "</title>\n"
        + "\n"
        + "  <style type=\"text/css\">\n"
        + "    body {\n"
        + "      background: #fff;\n"
        + "      margin: 0;\n"
        + "      padding: 9\n"
        + "    }\n"
        + "\n"
        + "    @media screen and (max-width:600px) {\n"
        + "      table[class=container-table] {\n"
        + "        width: 100% !important\n"
        + "      }\n"
        + "\n"
        + "      img.smiley {\n"
        + "        display: block !important;\n"
        + "        margin-bottom: 12px\n"
        + "      }\n"
        + "    }\n"
        + "\n"
        + "    table tr td {\n"
        + "      font-family: Helvetica, Arial, sans-serif;\n"
        + "      font-size: 13px;\n"
        + "      line-height: 1.3333;\n"
        + "      padding: 5px 10px\n"
        + "    }\n"
        + "\n"
        + "    table tr td img {\n"
        + "      margin-right: 4px\n"
        + "    }\n"
        + "\n"
        + "    table tr td>img,\n"
        + "    table tr td>span {\n"
        + "      vertical-align: middle\n"
        + "    }\n"
        + "\n"
        + "    #__bodyTable__ {\n"
        + "      margin: 0;\n"
        + "      padding: 0;\n"
        + "      width: 100% !important;\n"
        + "    }\n"
        + "  </style>\n"
        + "\n"
        + "  <!--[if gte mso 9]>\n"
        + "            <xml>\n"
        + "              <o:OfficeDocumentSettings>\n"
        + "                <o:AllowPNG/>\n"
        + "                <o:PixelsPerInch>96</o:PixelsPerInch>\n"
        + "              </o:OfficeDocumentSettings>\n"
        + "            </xml>\n"
        + "          <![endif]-->\n"
        + "</head>\n"
        + "\n";

    // The first span is hidden with display none and a tiny white font, so it shows only as
    // preview text in mail lists. The body content follows inside the full-width, centered table.
    htmlBuilder += "<body bgcolor=\"#FFFFFF\" width=\"100%\" style=\"-webkit-font-smoothing: antialiased; width:100% !important; background:#FFFFFF;-webkit-text-size-adjust:none; margin:0; padding:0; min-width:100%; direction: ltr;\">\n"
        + "  <table bgcolor=\"#FFFFFF\" id=\"__bodyTable__\" width=\"100%\" style=\"-webkit-font-smoothing: antialiased; width:100% !important; background:#FFFFFF;-webkit-text-size-adjust:none; margin:0; padding:0; min-width:100%\">\n"
        + "    <tr>\n"
        + "      <td align=\"center\">\n"
        + "        <span style=\"display: none !important; color: #FFFFFF; margin:0; padding:0; font-size:1px; line-height:1px;\">Here's\n"
        + "          an update from " + _productName + ".</span>\n"
        + "          " + bodyContent + "\n"
        + "      </td>\n"
        + "    </tr>\n"
        + "  </table>\n"
        + "</body>\n"
        + "</html>";

    return htmlBuilder;
  }

}
