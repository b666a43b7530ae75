/*
 * Exposes one archive's stored data as JSON by passing each request to a BasService call scoped to
 * basArchiveID. Read methods fetch rows and parse each row's stored attribute text into a
 * JSONObject, wrapping the rows in a list or map under a fixed key. Write methods hand back the
 * service's affected-row count, and finaliseWithAffectedRowsCheck turns that count into either a
 * revision increment or an error entry. finalise then stamps the current revision onto the result.
 * A null branch ID or Branch.AllBranches widens resource queries to every branch. Comment and user
 * methods take the acting user's ID from the "name" entry of userInfo.
 */
package com.torrovel.bmpr;

import com.torrovel.confluence.plugins.mockups.ao.BarBranch;
import com.torrovel.confluence.plugins.mockups.ao.BarComment;
import com.torrovel.confluence.plugins.mockups.ao.BarResource;
import com.torrovel.confluence.plugins.mockups.ao.BarThumbnail;
import com.torrovel.confluence.plugins.mockups.ao.BarUser;
import com.torrovel.confluence.plugins.mockups.ao.BasService;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TorrovelArchiveAO extends TorrovelArchive {
    /**
     * Identifies the archive, and is passed as the first argument of every basService call, so one
     * instance only ever reads or writes that archive.
     */
    private String basArchiveID;
    private BasService basService;
    /**
     * Set only by the three-argument constructor; methods that read its "name" entry need an
     * instance built that way.
     */
    private JSONObject userInfo;


    /**
     * Leaves userInfo unset, so instances built here suit operations that don't need the acting
     * user.
     */
    public TorrovelArchiveAO(
            BasService basService,
            String basArchiveID) {
        super();
        this.basArchiveID = basArchiveID;
        this.basService = basService;
    }

    public TorrovelArchiveAO(BasService basService,
			String basArchiveID,
			JSONObject userInfo) {
        super();
        this.basArchiveID = basArchiveID;
        this.basService = basService;
        this.userInfo = userInfo;
	}


	@Override
    public JSONObject getArchiveFormat() throws Exception {
        // The format is returned as the stored string, unparsed.
        return getArchiveData("ArchiveFormat", "format");
    }

    @Override
    public JSONObject getArchiveAttributes() throws Exception{
        // Attributes are stored as JSON text, so the true flag makes getArchiveData parse them
        // into an object before returning.
        return getArchiveData("ArchiveAttributes", "attributes", true);
    }

    @Override
    public JSONObject getThumbnails() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        result.put("thumbnails", list);
        // get the attributes from the json string
        JSONParser parser = new JSONParser();

        // The stored attribute text must be a JSON object: a parse error or a non-object value
        // throws and aborts the whole list, not just that thumbnail.
        for (BarThumbnail rs : basService.getThumbnails(basArchiveID)) {
            String ID = rs.getThumbnailId();
            JSONObject attributes = (JSONObject) parser.parse(rs.getAttributes());
            // put the objects together
            JSONObject elem = new JSONObject();
            elem.put("ID", ID);
            elem.put("ATTRIBUTES", attributes);
            list.add(elem);
        }
        return result;
    }

    @Override
    public JSONObject getThumbnail(String thumbnailID) throws Exception {
        JSONParser parser = new JSONParser();
        // Returns the same ID/ATTRIBUTES shape as one element of getThumbnails, without the
        // wrapping list.
        BarThumbnail thumbnail = basService.getThumbnail(basArchiveID, thumbnailID);
        String ID = thumbnail.getThumbnailId();
        JSONObject attributes = (JSONObject) parser.parse(thumbnail.getAttributes());
        JSONObject result = new JSONObject();
        result.put("ID", ID);
        result.put("ATTRIBUTES", attributes);
        return result;
    }

    @Override
    public JSONObject getBranches() throws Exception {
        // get all the branches
    	JSONObject result = new JSONObject();
        // get the attributes from the json string
    	JSONParser parser = new JSONParser();
    	JSONArray list = new JSONArray();
    	result.put("branches", list);
    	// Each branch row becomes {"branchID": id, "ATTRIBUTES": parsed}; note the key here is
    	// branchID, not the uppercase ID used for other entities.
    	for (BarBranch rs : basService.getBranches(basArchiveID)) {
    		JSONObject attributes = (JSONObject) parser.parse(rs.getAttributes());
    		// put the objects together
            JSONObject element = new JSONObject();
            element.put("branchID", rs.getBranchId());
            element.put("ATTRIBUTES", attributes);
            list.add(element);
    	}
        return result;
    }

    @Override
    public Long getArchiveRevision() throws Exception {
        return basService.getArchiveRevision(basArchiveID);
    }

    /**
     * Called after every write that changed rows, so readers can compare revisions to detect
     * changes.
     */
    private void incrementArchiveRevision() throws Exception {
        basService.incrementArchiveRevision(basArchiveID);
    }

    @Override
    public JSONObject getArchiveData(String key, String resultKey) throws Exception {
        return getArchiveData(key, resultKey, false);
    }

    /**
     * isJSON chooses between parsing and raw text; for example, stored ArchiveAttributes text
     * {"a":1} with revision 7 gives {"attributes":{"a":1},"ArchiveRevision":7}.
     */
    private JSONObject getArchiveData(String key, String resultKey, boolean isJSON) throws Exception {
        JSONObject obj = new JSONObject();
        String value = basService.getArchiveData(basArchiveID, key);
        if (isJSON) {
           JSONParser parser = new JSONParser();
           obj.put(resultKey, parser.parse(value));
        } else {
           obj.put(resultKey, value);
        }
        // This key is spelled ArchiveRevision, matching Info.ArchiveRevision, whereas finalise
        // writes archiveRevision in lowercase.
        obj.put("ArchiveRevision", getArchiveRevision());
        return obj;
    }

    @Override
    public JSONObject getAllResourcesAttributesForBranch(String branchID) throws Exception {
        List<BarResource> list ;
        // A null branch or "All" lists resources of every branch, so one resource ID can appear
        // once per branch, each entry carrying its own BRANCHID.
        if (branchID != null && !branchID.equals(TorrovelArchiveConstants.Branch.AllBranches)) {
           list = basService.getAllResourcesForBranch(basArchiveID, branchID);
        } else {
           list = basService.getAllResources(basArchiveID);
        }
    	JSONObject result = new JSONObject();
    	JSONArray resources = new JSONArray();
    	// get the attributes from the json string
    	JSONParser parser = new JSONParser();

    	for (BarResource rs : list) {
    		JSONObject attributes = (JSONObject) parser.parse(rs.getAttributes());
    		// put the objects together
    		JSONObject resource = new JSONObject();
    		resource.put("ID", rs.getResourceId());
    		resource.put("BRANCHID", rs.getBranchId());
    		resource.put("ATTRIBUTES", attributes);
    		resources.add(resource);
    	}

    	result.put("resources", resources);
    	return result;
    }

    @Override
    public JSONObject getCommentsToc() throws Exception {
        JSONObject result = new JSONObject();
    	JSONArray comments = new JSONArray();

    	// Comments for all branches and resources are listed together; each entry carries its
    	// branch, resource and user IDs so callers can group them.
    	List<BarComment> list = basService.getAllComments(basArchiveID);

    	// get the attributes from the json string
    	JSONParser parser = new JSONParser();

    	for (BarComment rs : list) {
    		JSONObject attributes = (JSONObject) parser.parse(rs.getAttributes());
    		JSONObject comment = new JSONObject();
    		comment.put("ID", rs.getCommentId());
    		comment.put("BRANCHID", rs.getBranchId());
    		comment.put("RESOURCEID", rs.getResourceId());
    		comment.put("USERID", rs.getUserId());
    		comment.put("ATTRIBUTES", attributes);
    		comments.add(comment);
    	}

    	result.put("comments", comments);
    	return result;
    }

    @Override
    public JSONObject getResourcesData(String[] resourceIDs, String branchID) throws Exception {
    	List<BarResource> list;
        // Same branch rule as elsewhere: a specific branch narrows the lookup; null or "All"
        // fetches the IDs from every branch.
        if (branchID != null && !branchID.equals(TorrovelArchiveConstants.Branch.AllBranches)) {
    	    list = basService.getResources(basArchiveID, resourceIDs, branchID);
        } else {
    	    list = basService.getResources(basArchiveID, resourceIDs);
        }

    	JSONObject res = new JSONObject();
    	JSONObject data = new JSONObject();
        // keyed by "resourceID|branchID"
        for (BarResource rs : list) {
            // For example, resource r1 on branch Master is stored under "r1|Master", so the same
            // resource on two branches gives two keys; null data becomes "".
            data.put(rs.getResourceId()+ "|" + rs.getBranchId(), secureData(rs.getData()));
        }
    	res.put("data", data);

    	return finalise(res);
    }

    @Override
    public JSONObject getCommentsData(String[] commentIDs) throws Exception {
    	List<BarComment> list = basService.getComments(basArchiveID, commentIDs);
    	JSONObject res = new JSONObject();
    	JSONArray commentArray = new JSONArray();
        JSONParser parser = new JSONParser();

        for (BarComment rs : list) {
            JSONObject comment = new JSONObject();
            comment.put("ID", rs.getCommentId());
            comment.put("BRANCHID", rs.getBranchId());
            comment.put("RESOURCEID", rs.getResourceId());
            comment.put("USERID", rs.getUserId());
            // Unlike getCommentsToc, this also returns each comment's data body, with null turned
            // into "".
            comment.put("ATTRIBUTES", parser.parse(rs.getAttributes()));
            comment.put("DATA", secureData(rs.getData()));
            commentArray.add(comment);
        }

    	res.put("comments", commentArray);

    	return finalise(res);
    }

    @Override
    public JSONObject getResourceData(String resourceID, String branchID) throws Exception {
    	// A single branch is required here, so the result holds one data string under "data".
    	BarResource resource = basService.getResource(basArchiveID, resourceID, branchID);

    	JSONObject res = new JSONObject();
    	res.put("data", secureData(resource.getData()));

    	return finalise(res);
    }

    @Override
    public JSONObject setResourceData(String resourceID, String branchID, String data) throws Exception {
    	 // Success or failure is judged only by the row count the service reports.
    	 int affectedRows = basService.setResourceData(basArchiveID, resourceID, branchID, data);
         return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject updateCommentsAttributes(String[] commentIDs, String[] attributesArray)
            throws Exception {
         // The acting user is read from userInfo and passed on with the update.
         String userID =  (String)userInfo.get("name");
         // The service builds the result object; finalise only adds the current revision to it.
         return finalise(basService.updateCommentsAttributes(basArchiveID, commentIDs, attributesArray, userID));
    }

    @Override
    public JSONObject setCommentData(String commentID, String data) throws Exception {
        String userID =  (String)userInfo.get("name");
        return finalise(basService.setCommentData(basArchiveID, commentID, data, userID));
    }


    @Override
    public JSONObject getResourceAttributes(String resourceID, String branchID)
            throws Exception {
        JSONObject res = new JSONObject();
        JSONObject data = new JSONObject();
        JSONParser parser = new JSONParser();
        // A specific branch returns that resource's attributes directly; otherwise they come keyed
        // by branch ID, for example {"Master":{...},"b2":{...}}.
        if (branchID != null && !branchID.equals(TorrovelArchiveConstants.Branch.AllBranches)) {
            BarResource resource = basService.getResource(basArchiveID, resourceID, branchID);
            res.put("attributes", parser.parse(resource.getAttributes()));
        } else {
            List<BarResource>  list = basService.getResources(basArchiveID, resourceID);
            for (BarResource rs : list) {
                data.put(rs.getBranchId(), parser.parse(rs.getAttributes()));
            }
            res.put("attributes", data);
        }

        return finalise(res);
    }

    @Override
    public JSONObject setResourceAttributes(String resourceID,
            String branchID,
            JSONObject attributes) throws Exception {
        // Attributes are serialised back to JSON text for storage, matching the parse done on
        // read.
        int affectedRows = basService.setResourceAttributes(basArchiveID, resourceID, branchID, attributes.toJSONString());
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject deleteResources(String[] resourceIDs, String branchID) throws Exception {
        int affectedRows;
        if (branchID != null && !branchID.equals(TorrovelArchiveConstants.Branch.AllBranches)) {
            affectedRows = basService.deleteResources(basArchiveID, resourceIDs, branchID);
        } else {
            // Without a specific branch, the given resource IDs are deleted from every branch.
            affectedRows = basService.deleteResources(basArchiveID, resourceIDs);
        }
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject deleteComments(String[] commentIDs) throws Exception {
        int affectedRows = basService.deleteComments(basArchiveID, commentIDs);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject setThumbnail(String thumbnailID, JSONObject attributes) throws Exception {
        int affectedRows = basService.setThumbnail(basArchiveID, thumbnailID, attributes.toJSONString());
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject createThumbnail(String thumbnailID, JSONObject attributes) throws Exception {
        // A null attributes argument is stored as "{}", so later reads parse to an empty object
        // instead of failing.
        if (attributes == null) {
            attributes = new JSONObject();
        }
        int affectedRows = basService.createThumbnail(basArchiveID, thumbnailID, attributes.toJSONString());
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject deleteThumbnails(String[] thumbnailIDs) throws Exception {
        int affectedRows = basService.deleteThumbnails(basArchiveID, thumbnailIDs);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject deleteBranches(String[] branchIDs) throws Exception {
        int affectedRows = basService.deleteBranches(basArchiveID, branchIDs);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject setArchiveAttributes(JSONObject attrs) throws Exception {
        // Writes the whole attribute object as text under the ArchiveAttributes key, replacing
        // what getArchiveAttributes reads.
        return setArchiveData("ArchiveAttributes", attrs.toJSONString());
    }

    @Override
    public JSONObject setBranchAttributes(String branchID,
            JSONObject attributes) throws Exception {
        // Null becomes an empty object, so the stored text is always valid JSON.
        if (attributes == null) {
           attributes = new JSONObject();
        }
        int affectedRows = basService.setBranchAttributes(basArchiveID, branchID, attributes.toJSONString());
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject setArchiveData(String key, String value) throws Exception {
        int affectedRows = basService.setArchiveData(basArchiveID, key, value);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject createBranch(String branchID, JSONObject attributes) throws Exception {
        // Unlike createThumbnail, attributes are not defaulted here, so the caller must pass an
        // object.
        int affectedRows = basService.createBranch(basArchiveID, branchID, attributes.toJSONString());
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject createResource(String resourceID,
            String branchID, JSONObject attributes, String data)
            throws Exception {
        if (data == null) {
            // Null data and null attributes are replaced before storage, so later reads get "" and
            // "{}".
            data="";
        }
        if (attributes == null) {
            attributes = new JSONObject();
        }
        int affectedRows = basService.createResource(basArchiveID, resourceID, branchID, attributes.toJSONString(), data);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public JSONObject createComment(String commentID,
            String resourceID,
            String branchID,
            String commentParentID,
            String data) throws Exception {
        String userID =  (String)userInfo.get("name");
        // Passes null attributes to the service; its returned object is finalised with the current
        // revision.
        return finalise(basService.createComment(basArchiveID, commentID, resourceID, branchID, commentParentID, null, data, userID));
    }

    /**
     * Unlike the JSON-returning overload, this one neither bumps the revision nor adds it to a
     * result; it takes the user ID as an argument and returns the constant 1.
     */
    @Override
    public int createComment(String commentID, String resourceID, String branchID,
            String commentParentID, JSONObject attributes, String data, String userID)
            throws Exception {
        basService.createComment(basArchiveID, commentID, resourceID, branchID, commentParentID, attributes, data, userID);
        return 1;
    }

    @Override
    public JSONObject importComment(String commentID,
            String resourceID,
            String branchID,
            String commentParentID,
            JSONObject attributes,
            String data) throws Exception {
        String userID =  (String)userInfo.get("name");
        basService.createComment(basArchiveID, commentID, resourceID, branchID, commentParentID, attributes, data, userID);
        // This path increments the revision itself because it does not go through
        // finaliseWithAffectedRowsCheck; the result echoes commentID and the given attributes.
        incrementArchiveRevision();
        JSONObject ret = new JSONObject();
        ret.put("commentID", commentID);
        ret.put("attributes", attributes);
        return finalise(ret);
    }

    @Override
    public JSONObject createMyUser(String updateAttributes) throws Exception {
        String userID =  (String)userInfo.get("name");
        // userInfo is passed whole, alongside the derived user ID, for the service to build the
        // user record.
        return finalise(basService.createMyUser(basArchiveID, updateAttributes, userID, userInfo));
    }

    @Override
    public int createUser(String userAttributes) throws Exception {
        // Returns the service's count directly, with no revision change or finalising.
        return basService.createUser(basArchiveID, userAttributes);
    }

    @Override
    public JSONObject updateMyUser(String updateAttributes) throws Exception {
        String userID =  (String)userInfo.get("name");
        return finalise(basService.updateMyUser(basArchiveID, updateAttributes, userID, userInfo));
    }

    @Override
    public JSONObject getArchiveUsersList() throws Exception {
        JSONObject result = new JSONObject();
    	JSONArray users = new JSONArray();

    	// Each user becomes {"ID": userId, "ATTRIBUTES": parsed}; a malformed attribute string
    	// aborts the whole listing.
    	List<BarUser> list = basService.getAllArchiveUsers(basArchiveID);

    	JSONParser parser = new JSONParser();

    	for (BarUser rs : list) {
    		JSONObject user = new JSONObject();
    		user.put("ID", rs.getUserId());
    		user.put("ATTRIBUTES", parser.parse(rs.getAttributes()));
            users.add(user);
    	}

    	result.put("users", users);
    	return result;
    }

    @Override
    public JSONObject createArchiveData(String key, String value)
            throws Exception {
        int affectedRows = basService.createArchiveData(basArchiveID, key, value);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    @Override
    public void createArchiveTables() throws Exception {
        //nothing to do
    }

    @Override
    public JSONObject setResourceBranchID(String resourceID, String oldBranchID,
            String newBranchID) throws Exception {
        // Moves a resource from oldBranchID to newBranchID; zero affected rows yields the error
        // entry.
        int affectedRows = basService.setResourceBranchID(basArchiveID, resourceID, oldBranchID, newBranchID);
        return finaliseWithAffectedRowsCheck(affectedRows);
    }

    /**
     * With 0 rows the result is {"error":"Command affected no rows","archiveRevision":n} and the
     * revision is unchanged; with 1 or more the revision is incremented first, so the revision
     * finalise reads reflects the write.
     */
    private JSONObject finaliseWithAffectedRowsCheck(int affectedRows) throws Exception {
        JSONObject ret = new JSONObject();
        if (affectedRows >= 1) {
            incrementArchiveRevision();
        } else {
            ret.put("error", "Command affected no rows");
        }
        return finalise(ret);
    }

    /**
     * Modifies and returns the same object, reading the revision through a fresh service call each
     * time.
     */
    private JSONObject finalise(JSONObject obj) throws Exception {
        obj.put("archiveRevision", getArchiveRevision());
        return obj;
    }

    /**
     * Maps null to "", so JSON results never carry a null data value.
     */
    private String secureData(String data) {
        return (data == null)?"":data;
    }
}
