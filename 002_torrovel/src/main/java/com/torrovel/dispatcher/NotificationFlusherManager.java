/*
 * Turns a batch of user events and per-project data into notification payloads. execute() first
 * attaches each event to the first project whose ids match it, then picks a branch by platform
 * kind: for the kinds listed there it groups events per project and recipient email and builds one
 * email per group; for any other kind it builds one payload per project for that project's first
 * user. Each payload is rendered through NotificationRenderer and appended to two parallel lists,
 * _htmlEvents and _renderData. The static getProjectMembers builds one member request from the
 * events, runs it through a caller-supplied Command, and copies each event's token onto the
 * matching user in the response.
 */
package com.torrovel.dispatcher;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.simple.JSONObject;

public class NotificationFlusherManager {
    private final static Logger log = Logger.getLogger(NotificationFlusherManager.class.getName());

    /**
     * Project objects; execute() reads "error", "projectId", "platformSiteID" and "users" from
     * each and writes an "events" list into each.
     */
    protected List<JSONObject> _projects;
    /**
     * The caller's own list; execute() removes every event it attaches to a project, so the caller
     * sees only unmatched events afterwards.
     */
    protected List<JSONObject> _userEvents;
    protected String _productName;
    protected String _notificationEmail;
    /**
     * Chooses the branch in execute() and is handed to each renderer and payload.
     */
    protected String _platformKind;

    /**
     * Gson JSON of the grouped events; set only by the grouped branch of execute() and left null
     * for other platform kinds.
     */
    protected  String _mapUserEvents;

    /**
     * Filled in step with _htmlEvents: each prepare method appends once to both, so entry i of one
     * belongs with entry i of the other.
     */
    protected List<JSONObject> _renderData;
    protected List<String> _htmlEvents;

    public String get_mapUserEvents() {
        return _mapUserEvents;
    }

    public List<JSONObject> get_renderData() {
        return _renderData;
    }

    public List<String> get_htmlEvents() {
        return _htmlEvents;
    }

    /**
     * Both lists must be non-null, since their sizes are logged here.
     */
    public NotificationFlusherManager(List<JSONObject> userEvents, List<JSONObject> projects, String productName, String notificationEmail, String platformKind) {
        _userEvents = userEvents;
        _projects = projects;
        _productName = productName;
        _notificationEmail = notificationEmail;
        _htmlEvents = new ArrayList<>();
        _renderData = new ArrayList<>();
        _platformKind = platformKind;

        // Events and projects carry access tokens, so only their sizes are logged
        log.info("_userEvents : " + _userEvents.size());
        log.info("_projects : " + _projects.size());
    }

    /**
     * The output lists are appended to and never cleared, and matched events have already been
     * removed from _userEvents, so a second call sees only the leftover events.
     */
    public void execute() {
        // Attach to each project the user events that belong to it
        for (Iterator<JSONObject> it = _projects.iterator(); it.hasNext();) {
            JSONObject project = it.next();

            List<JSONObject> events = new ArrayList<>();
            List<JSONObject> found = new ArrayList<>();
            for (Iterator<JSONObject> it2 = _userEvents.iterator(); it2.hasNext();) {
                JSONObject userEvent = it2.next();

                JSONObject event = (JSONObject) userEvent.get("event");
                JSONObject error = (JSONObject) project.get("error");
                String projectId = (String) project.get("projectId");
                String platformSiteID = (String) project.get("platformSiteID");
                // An event matches when the project has no error, its projectId equals the event's
                // platformArchiveID, and the project either has no site id or the same one. For
                // example, a project {projectId "p1", no site} takes every event with
                // platformArchiveID "p1" from any site.
                if (error == null && projectId != null && projectId.equals(event.get("platformArchiveID")) && (platformSiteID == null || platformSiteID.equals(event.get("platformSiteID")))) {
                    String platformArchiveName = (String) project.get("platformArchiveName");
                    if (platformArchiveName != null && !platformArchiveName.isEmpty()) {
                        // The project's name is written into the shared event object, so the
                        // renderer and any other holder of that event see it.
                        event.put("platformArchiveName", platformArchiveName);
                    }
                    events.add(userEvent);
                    found.add(userEvent);
                }
            }
            project.put("events", events);
            // Removing matches here means an event attaches only to the first project that matches
            // it, even when a later project would match too.
            _userEvents.removeAll(found);
        }

        Map<Key, List<JSONObject>> mapUserEvents = new HashMap<>();

        // These kinds get per-recipient emails grouped by site, project and email; every other
        // kind takes the per-project branch below.
        if (_platformKind.equals("gd") || _platformKind.equals("confluence") || _platformKind.equals("jira-server") || _platformKind.equals("confluence-server")) {
            for (Iterator<JSONObject> it = _projects.iterator(); it.hasNext();) {
                JSONObject project = it.next();

                JSONObject error = (JSONObject) project.get("error");
                String projectId = (String) project.get("projectId");
                String platformSiteID = (String) project.get("platformSiteID");
                if (error == null && projectId != null) {
                    List<JSONObject> users = (List<JSONObject>) project.get("users");

                    for (Iterator<JSONObject> it2 = users.iterator(); it2.hasNext();) {
                        JSONObject user = it2.next();
                        String email = (String) user.get("email");
                        String setting = (String) user.get("setting");

                        // A null setting passes; any value other than "all" or "onlyYours" skips
                        // the user for every event of the project.
                        if (setting != null && !setting.equals("all") && !setting.equals("onlyYours")) {
                            continue;
                        }

                        List<JSONObject> events = (List<JSONObject>) project.get("events");
                        for (Iterator<JSONObject> it3 = events.iterator(); it3.hasNext();) {
                            JSONObject event = it3.next();
                            JSONObject eventEvent = (JSONObject) event.get("event");
                            String userName =  (String) eventEvent.get("userName");
                            List<String> mentions = (List<String>) eventEvent.get("mentions");
                            // The user's email is passed as the user id for _isEventAllowed, so
                            // its id comparisons are made against the email.
                            if (_hasUserEnabledNotifications(user, setting, userName, mentions) &&
                                    _isEventAllowed(eventEvent, email)) {

                                Key key = new Key(platformSiteID, projectId, email);
                                // Get-or-create: the first allowed event for a key starts a new
                                // list, and later ones are appended to it.
                                List<JSONObject> mapEvents = mapUserEvents.get(key);
                                if (mapEvents == null) {
                                    mapEvents = new ArrayList<>();
                                }
                                mapEvents.add(event);
                                mapUserEvents.put(key, mapEvents);
                            }
                        }
                    }
                }
            }

            Gson gson = new Gson();
            // Serialised before any email is prepared, so this holds only the grouping, not the
            // rendered output.
            _mapUserEvents = gson.toJson(mapUserEvents);

            log.info("mapUserEvents: " + mapUserEvents.size());

            for (Map.Entry<Key, List<JSONObject>> entry : mapUserEvents.entrySet()) {
               Key key = entry.getKey();
               // For "gd" the name comes from platformArchiveName and the base URL is fixed, with
               // empty page URL and container id. Other kinds read containerName and the container
               // fields from the matching project, and get "" when no project matches.
               String projectName =  _getAttributeFromId(key.getPlatformArchiveID(), key.getPlatformSiteID(), _platformKind.equals("gd") ? "platformArchiveName" : "containerName");
               String containerBaseUrl =  _platformKind.equals("gd") ? "https://wireframes-staging.example" : _getAttributeFromId(key.getPlatformArchiveID(), key.getPlatformSiteID(), "containerBaseUrl");
               String containerPageUrl = _platformKind.equals("gd") ? "" : _getAttributeFromId(key.getPlatformArchiveID(), key.getPlatformSiteID(), "containerPageUrl");
               String containerId = _platformKind.equals("gd") ? "" : _getAttributeFromId(key.getPlatformArchiveID(), key.getPlatformSiteID(), "containerId");
               List<JSONObject> events = entry.getValue();

               _prepareEmails(key.getKey(), events, projectName, key.getPlatformArchiveID(), key.getPlatformSiteID(), containerBaseUrl, containerPageUrl, containerId);
            }
        } else {
            for (Iterator<JSONObject> it = _projects.iterator(); it.hasNext();) {
                JSONObject project = it.next();

                JSONObject error = (JSONObject) project.get("error");
                String projectId = (String) project.get("projectId");
                if (error == null && projectId != null) {
                    String platformArchiveID = (String) project.get("projectId");
                    String platformSiteID = (String) project.get("platformSiteID");
                    String projectName = (String) project.get("platformArchiveName");
                    if (projectName == null) {
                        projectName = "";
                    }
                    List<JSONObject> events = (List<JSONObject>) project.get("events");
                    List<JSONObject> users = (List<JSONObject>) project.get("users");

                    // A project missing its site id, id, events or users produces no payload.
                    if (platformSiteID != null && platformArchiveID != null && events != null && users != null) {

                        // Only the first user of the project is used
                        for (Iterator<JSONObject> it2 = users.iterator(); it2.hasNext();) {
                            JSONObject user = it2.next();
                            // The "id" and "token" fields read here are the ones storeToken sets
                            // on user entries in member responses.
                            String token =  (String) user.get("token");
                            _prepareEmailsForAtlassian((String) user.get("id"), events, projectName, platformArchiveID, platformSiteID, token);
                            break;
                        }
                    }
                }
            }
        }
    }

    private boolean _hasUserEnabledNotifications(JSONObject user, String setting, String userName, List<String> mentions) {
        // The recipient gets the event only if they did not author it, and either the mentions
        // contain "all" or their userName, or their setting is null or "all". So an "onlyYours"
        // user named "bob" gets alice's event when the mentions list is ["bob"], but not when it
        // is null or empty.
        return !userName.equals((String)user.get("userName")) &&
                ((mentions != null && (mentions.contains("all") || mentions.contains((String) user.get("userName")))) || setting == null || setting.equals("all"));
    }

    private boolean _isEventAllowed(JSONObject event, String userId) {
        // Starts as allowed; each rule below can only change ret, and a later rule overrides an
        // earlier one.
        boolean ret = true;
        String userName = (String) event.get("userName");
        if (userName == null) {
            userName = "";
        }
        String byUserId =  (String) event.get("byUserId");
        if (byUserId == null) {
            byUserId = "";
        }
        String type =  (String) event.get("type");
        if (type == null) {
            type = "";
        }
        List<String> mentions = (List<String>) event.get("mentions");
        JSONObject parentComment = (JSONObject) event.get("parentComment");
        String authorID = (parentComment != null) ? (String) parentComment.get("authorID") : null;
        if (authorID == null) {
            authorID = "";
        }
        // A like is kept only for the user who made it, going by byUserId.
        if (type.equals("likeComment") && !byUserId.equals(userId)) {
            ret = false;
        }
        // Edits are dropped when a mentions list exists but neither contains "all" nor names this
        // user. A null mentions list leaves edits allowed.
        if ((type.equals("editComment") || type.equals("editResourceDescription") || type.equals("editProjectDescription")) && mentions != null && mentions.size() == 0 ) {
            ret = false;
        }
        if ((type.equals("editComment") || type.equals("editResourceDescription") || type.equals("editProjectDescription")) && mentions != null && !mentions.contains("all") && !mentions.contains(userId)) {
            ret = false;
        }
        // Replies to a parent comment are dropped when the parent's author wrote the reply, going
        // by the event's userName.
        if (type.equals("addComment") && !authorID.isEmpty()) {
            if (!authorID.equals(userName)) {
                if (mentions != null && !mentions.contains("all") && !mentions.contains(userId)) {
                    ret = false;
                }
                // Checked after the mention rule so that it overrides it. For example, with an
                // empty mentions list, parent authorID "bob@x" and userId "bob@x", ret goes false
                // and then back to true, so the parent's author still hears about the reply.
                if (userId.equals(authorID)) {
                    ret = true;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns the attribute of the first project whose id matches and whose site id is null or
     * equal to siteId. A missing attribute, or no matching project, gives "".
     */
    private String _getAttributeFromId(String projectId, String siteId, String attributeName) {
        String attribute = "";
        for (Iterator<JSONObject> it = _projects.iterator(); it.hasNext();) {
            JSONObject project = it.next();
            String id = (String) project.get("projectId");
            String platformSiteID = (String) project.get("platformSiteID");
            if (id != null && id.equals(projectId) && (platformSiteID == null || platformSiteID.equals(siteId))) {
                Object value = project.get(attributeName);
                // Non-string values are turned into text, so a Long 42 becomes "42".
                attribute = value != null ? String.valueOf(value) : null;
                if (attribute == null) {
                    attribute = "";
                }
                break;
            }
        }
        return attribute;
    }

    /**
     * Renders with an empty subject and email, then packages the HTML with the recipient id, token
     * and the ids of all users the events refer to. The subject and text are the same fixed
     * sentence.
     */
    private void _prepareEmailsForAtlassian(String recipientId, List<JSONObject> events, String platformArchiveName, String platformArchiveID, String platformSiteID, String token) {
        NotificationRenderer renderer = new NotificationRenderer(_productName);
        String text =  "Here's an update from " + _productName;
        renderer.set_platformArchiveName(platformArchiveName);
        renderer.set_platformArchiveID(platformArchiveID);
        renderer.set_platformSiteID(platformSiteID);
        renderer.set_projects(_projects);
        renderer.set_platformKind(_platformKind);
        String html = renderer.getHtml("", "", events);

        _htmlEvents.add(html);
        JSONObject data = new JSONObject();
        JSONObject renderData = new JSONObject();
        // The set drops repeated ids across events; its iteration order, and so the order of the
        // "users" list, is not defined.
        Set<String> uniqueUsers = new HashSet<>();
        for (Iterator<JSONObject> it = events.iterator(); it.hasNext();) {
            JSONObject userEvent = it.next();
            JSONObject event = (JSONObject) userEvent.get("event");

            List<String> mentions = (List<String>) event.get("mentions");
            JSONObject parentComment = (JSONObject) event.get("parentComment");
            String authorID =  (parentComment != null) ? (String) parentComment.get("authorID") : null;
            if (authorID == null) {
                authorID = "";
            }
            String byUserId =  (String) event.get("byUserId");
            if (byUserId == null) {
                byUserId = "";
            }
            String userId =  (String) event.get("userId");
            if (userId == null) {
                userId = "";
            }

            if (mentions != null && mentions.size() > 0) {
                for (Iterator<String> itMentions = mentions.iterator(); itMentions.hasNext();) {
                    uniqueUsers.add(itMentions.next());
                }
            }

            if (!authorID.isEmpty()) {
                uniqueUsers.add(authorID);
            }
            if (!byUserId.isEmpty()) {
                uniqueUsers.add(byUserId);
            }

            if (!userId.isEmpty()) {
                uniqueUsers.add(userId);
            }
        }
        List<JSONObject> users = new ArrayList<>();
        for (Iterator<String> itr = uniqueUsers.iterator(); itr.hasNext();) {
            String userId = itr.next();

            JSONObject user = new JSONObject();
            user.put("userId", userId);
            users.add(user);
        }

        data.put("projectId", platformArchiveID);
        data.put("userId", recipientId);
        data.put("token", token);
        // These keys are lower-case, while _prepareEmails uses capitalised mail-field keys, so
        // readers of _renderData must tell the two shapes apart, for example by the "platformKind"
        // key present only here.
        data.put("htmlBody",  html);
        data.put("subject",  text);
        data.put("text",  text);
        data.put("users", users);
        renderData.put("data", data);

        renderData.put("platformKind", _platformKind);
        _renderData.add(renderData);
    }

    /**
     * The renderer's subject is computed first, because getHtml takes it as an argument.
     */
    private void _prepareEmails(String email, List<JSONObject> events, String platformArchiveName, String platformArchiveID, String platformSiteID, String containerBaseUrl, String containerPageUrl, String containerId) {
            NotificationRenderer renderer = new NotificationRenderer(_productName);
            String to =  email;
            String text =  "Here's an update from " + _productName + ".";
            renderer.set_platformArchiveName(platformArchiveName);
            renderer.set_platformArchiveID(platformArchiveID);
            renderer.set_platformSiteID(platformSiteID);
            renderer.set_projects(_projects);
            renderer.set_platformKind(_platformKind);
            renderer.set_containerBaseUrl(containerBaseUrl);
            renderer.set_containerPageUrl(containerPageUrl);
            renderer.set_containerId(containerId);
            String subject = renderer.getSubject(email, events);
            String html = renderer.getHtml(subject, email, events);

            JSONObject data = new JSONObject();
            
            // The sender is written as "Name <address>", using the product name and the
            // notification address.
            data.put("From",  _productName + " <" + _notificationEmail + ">");
            data.put("To", to);
            data.put("Subject", subject);
            // Tag is always sent empty.
            data.put("Tag", "");
            data.put("HtmlBody",  html);
            data.put("TextBody",  text);

            _htmlEvents.add(html);

            JSONObject renderData = new JSONObject();
            renderData.put("data", data);
            // Besides the mail fields, the recipient and project are kept at top level next to
            // "data".
            renderData.put("email", email);
            renderData.put("platformArchiveName", platformArchiveName);
            renderData.put("platformArchiveID", platformArchiveID);

            _renderData.add(renderData);
    }


    /**
     * Value type used to remove repeated events in getProjectMembers; two events count as one only
     * when site, archive, user and token are all equal.
     */
    private static class Project {
        private String platformSiteID;
        private String platformArchiveID;
        private String userId;
        private String token;

        public String getPlatformSiteID() {
            return platformSiteID;
        }

        public String getPlatformArchiveID() {
            return platformArchiveID;
        }

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public Project(String siteId, String archiveId, String memberId, String accessToken) {
            this.platformSiteID = siteId;
            this.platformArchiveID = archiveId;
            this.userId = memberId;
            this.token = accessToken;
        }

        /**
         * Hashes the same four fields that equals compares, which HashSet needs to remove repeats.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 31).
                    append(platformSiteID).
                    append(platformArchiveID).
                    append(userId).
                    append(token).
                    toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Project))
                return false;
            if (obj == this)
                return true;

            Project rhs = (Project) obj;
            return new EqualsBuilder().
                    append(platformSiteID, rhs.platformSiteID).
                    append(platformArchiveID, rhs.platformArchiveID).
                    append(userId, rhs.userId).
                    append(token, rhs.token).
                    isEquals();
        }
    }

    /**
     * Caller-supplied callback that sends the member request and returns the response, whose
     * "data" list holds the projects.
     */
    public interface Command {
        public JSONObject execute(JSONObject request);
    }

    /**
     * Builds one request entry per distinct site, archive, user and token found in the events, so
     * one project seen with two users yields two entries. The response projects are returned with
     * tokens copied onto their users; an empty event list, a response without "data" or any
     * exception all give an empty list.
     */
    public static List<JSONObject> getProjectMembers(final List<JSONObject> userEvents, String platformKind, Command command) {
        Set<Project> uniqueProjects = new HashSet<>();
        for (Iterator<JSONObject> it = userEvents.iterator(); it.hasNext();) {
            JSONObject userEvent = it.next();
            JSONObject event = (JSONObject) userEvent.get("event");

            uniqueProjects.add(new Project((String) event.get("platformSiteID"), (String)event.get("platformArchiveID"), (String) event.get("userId"), (String) event.get("token")));
        }

        JSONObject request = new JSONObject();
        List<JSONObject> requestArray = new ArrayList<>();
        for (Iterator<Project> itr = uniqueProjects.iterator(); itr.hasNext();) {
            Project project = itr.next();

            JSONObject data = new JSONObject();
            data.put("platformSiteID", project.getPlatformSiteID());
            data.put("projectId", project.getPlatformArchiveID());
            data.put("userId", project.getUserId());
            data.put("token", project.getToken());

            requestArray.add(data);
        }

        request.put("platformKind", platformKind);
        request.put("data", requestArray);

        // The request holds access tokens, so it is not logged in full
        log.info("request: " + platformKind + ", " + requestArray.size() + " projects");
        try {
            List<JSONObject> ret = null;
            // No call is made when there were no events.
            if (requestArray.size() > 0) {
                JSONObject response = command.execute(request);
                ret = (List<JSONObject>) response.get("data");
                storeToken(uniqueProjects, ret);
            }
            return ret != null ? ret : new ArrayList<JSONObject>();
        } catch(Exception e) {
            log.severe("error : " + e.toString());
            return new ArrayList<>();
        }
    }

    /**
     * Writes each requester's token back onto the response: for every response project with both
     * ids, each deduplicated entry with the same site and archive puts its token on the first user
     * whose "id" equals its userId.
     */
    private static void storeToken(Set<Project> uniqueProjects, List<JSONObject> projectsFromBAS) {
        for (Iterator<JSONObject> itProjectFromBAS = projectsFromBAS.iterator(); itProjectFromBAS.hasNext();) {
            JSONObject projectFromBAS = itProjectFromBAS.next();

            String projectId = (String) projectFromBAS.get("projectId");
            String platformSiteID = (String) projectFromBAS.get("platformSiteID");

            if (projectId != null && platformSiteID != null) {
                for (Iterator<Project> itProject = uniqueProjects.iterator(); itProject.hasNext(); ) {
                    Project project = itProject.next();
                    // Several entries can share one project when different users sent events, and
                    // each then tags its own user.
                    if (project.getPlatformSiteID().equals(platformSiteID) && project.getPlatformArchiveID().equals(projectId)) {
                        List<JSONObject> users = (List<JSONObject>) projectFromBAS.get("users");

                        for (Iterator<JSONObject> itUsers = users.iterator(); itUsers.hasNext(); ) {
                            JSONObject user = itUsers.next();
                            String id = (String) user.get("id");

                            if (project.getUserId().equals(id)) {
                                user.put("token", project.getToken());
                                // Stops at the first matching id, so a repeated user id in a
                                // response gets the token only once.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
