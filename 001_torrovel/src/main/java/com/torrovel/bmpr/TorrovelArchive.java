/*
 * Defines an abstract project archive whose storage is left to subclasses, and builds JSON views
 * on top of it. dump and getToc assemble an Info block, branches, resources, thumbnails, users and
 * comments by calling the abstract getters and reading fixed keys from their results.
 * createFromDump goes the other way: it creates tables, then replays each section through the
 * abstract create methods. getEmptyTemplateDump supplies a one-mockup project in the shape
 * createFromDump reads, and the static helpers build or edit comment and user attribute objects.
 */
package com.torrovel.bmpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class TorrovelArchive {
	
	/**
	 * Parses a fixed literal on every call, so each caller gets its own mutable object. The
	 * resource's thumbnailID and the thumbnail's resourceID point at each other, and the resource
	 * content sits under the upper-case "DATA" key that createFromDump accepts.
	 */
	public static JSONObject getEmptyTemplateDump() throws ParseException {
		String templateString = "{\"Info\":{\"SchemaVersion\":\"2.0\",\"ArchiveFormat\":\"bmpr\",\"ArchiveRevision\":5,\"ArchiveRevisionUUID\":\"\",\"ArchiveAttributes\":{\"name\":\"New Project 1\"}},\"Branch\":[{\"branchID\":\"Master\",\"ATTRIBUTES\":{\"creationDate\":1431008677010,\"modifiedBy\":[],\"symbolLibraryID\":\"\",\"branchDescription\":\"\",\"projectDescription\":\"\",\"selectionColor\":9813234,\"skinName\":\"sketch\",\"fontSize\":13,\"fontFace\":\"Torrovel Sans\"}}],\"Resources\":[{\"ID\":\"2278E287-509B-183B-1098-2EC38DDDB7D8\",\"BRANCHID\":\"Master\",\"ATTRIBUTES\":{\"mimeType\":\"text/vnd.torrovel.bmml\",\"kind\":\"mockup\",\"modifiedBy\":null,\"thumbnailID\":\"88CF5842-BCBA-D75C-0469-2EC39A4BAA60\",\"creationDate\":0,\"trashed\":false,\"name\":\"New Wireframe 1\",\"importedFrom\":\"\",\"order\":938428.5264654435,\"notes\":null},\"DATA\":\"{\\\"mockup\\\":{\\\"controls\\\":{},\\\"measuredH\\\":\\\"0\\\",\\\"measuredW\\\":\\\"0\\\",\\\"mockupH\\\":\\\"0\\\",\\\"mockupW\\\":\\\"0\\\",\\\"version\\\":\\\"1.0\\\"}}\"}],\"Thumbnails\":[{\"ID\":\"88CF5842-BCBA-D75C-0469-2EC39A4BAA60\",\"ATTRIBUTES\":{\"image\":\"iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAAAPklEQVR42u3BMQEAAADCoPVPbQsv\\noAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgKcBnKQAAdh7HF4AAAAASUVO\\nRK5CYII=\",\"resourceID\":\"2278E287-509B-183B-1098-2EC38DDDB7D8\",\"branchID\":\"Master\"}}],\"Users\":[],\"Comments\":[]}";
		
		JSONParser parser = new JSONParser();
        return (JSONObject)parser.parse(templateString);
	}
	
	/**
	 * Builds a full export for one branch. The resource content and comment text are merged into
	 * the table-of-contents entries under a lower-case "data" key, which is the form
	 * createFromDump reads back.
	 */
	public JSONObject dump(String branchID) throws Exception {
		JSONObject dump = new JSONObject();
		
		JSONObject Info = new JSONObject();
		dump.put("Info",  Info);

		JSONObject obj = getArchiveFormat();
		String key = "SchemaVersion";
		// getArchiveData is given the same string as both lookup key and result key, so the value
		// is read back under "SchemaVersion".
		String schemaVersion = (String) getArchiveData(key, key).get(key);
		
		Info.put("ArchiveFormat", obj.get("format"));
		Info.put("ArchiveRevision", obj.get("ArchiveRevision"));
		Info.put("ArchiveRevisionUUID", "");
		Info.put("SchemaVersion", schemaVersion);
		
		obj = getArchiveAttributes();
		Info.put("ArchiveAttributes", obj.get("attributes"));
		
		// return only the toc with the ArchiveFormat/archiveRevision
		if(branchID.equals("None")) return dump;
		
		// The Branch section lists every branch returned by getBranches, even though only the
		// requested branch's resources are exported.
		obj = getBranches();
		dump.put("Branch", obj.get("branches"));
		
		JSONObject resourcesAttributes = getAllResourcesAttributesForBranch(branchID);
		JSONArray resources = (JSONArray) resourcesAttributes.get("resources");
		dump.put("Resources", resources);
		
		ArrayList<String> idList = new ArrayList<String>();
		for(Object tmp : resources) {
			JSONObject resource = (JSONObject) tmp;
			idList.add((String) resource.get("ID"));
		}
		
		String IDs[] = new String[idList.size()];
		IDs = idList.toArray(IDs);
		// All resource contents are fetched in one batch call rather than one call per resource.
		JSONObject resourcesData = getResourcesData(IDs, branchID);
		JSONObject data = (JSONObject) resourcesData.get("data");
		
		for(Object tmp : resources) {
			JSONObject resource = (JSONObject) tmp;
			// The batch result is keyed by ID and branch joined with a bar, so resource X in
			// branch Master is found under "X|Master"; a resource with no entry gets a null
			// "data".
			resource.put("data", data.get(resource.get("ID")+ "|" + resource.get("BRANCHID")));
		}
				
		JSONArray thumbnails = (JSONArray) getThumbnails().get("thumbnails");
		dump.put("Thumbnails", thumbnails);
		
		// No comments/user support on schema 1.0 archives
		if(schemaVersion.equals("2.0")) {
			JSONArray comments = (JSONArray) getCommentsToc().get("comments");
			dump.put("Comments", comments);
			
			idList = new ArrayList<String>();
			// Maps each comment ID to its entry in the Comments array, so the text fetched below
			// is written straight into the exported objects.
			HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
			for(Object tmp : comments) {
				JSONObject comment = (JSONObject) tmp;
				String id = (String) comment.get("ID");
				idList.add(id);
				map.put(id, comment);
			}
			
			JSONArray users = (JSONArray) getArchiveUsersList().get("users");
			dump.put("Users", users);
			
			IDs = new String[idList.size()];
			IDs = idList.toArray(IDs);
			
			// Skips the batch call when there are no comments; Comments and Users stay in the dump
			// either way.
			if(idList.size() != 0) {
				JSONArray commentDatas = (JSONArray) getCommentsData(IDs).get("comments");
			
				for(Object tmp : commentDatas) {
					data = (JSONObject) tmp;
					String id = (String) data.get("ID");
					JSONObject comment = map.get(id);
					comment.put("data", data.get("DATA"));
				}
			}
	
		} else {
			dump.put("Comments", new JSONArray());
			dump.put("Users", new JSONArray());
			Info.put("SchemaVersion", "2.0");
		}
		
		return dump;
	}
	
	/**
	 * Same shape as dump but without resource contents or comment text. Users and comments are
	 * fetched whatever the stored schema is, and SchemaVersion is reported as "2.0".
	 */
	public JSONObject getToc(String branchID) throws Exception {
		JSONObject dump = new JSONObject();
		
		JSONObject Info = new JSONObject();
		dump.put("Info",  Info);

		JSONObject obj = getArchiveFormat();
		Info.put("ArchiveFormat", obj.get("format"));
		Info.put("ArchiveRevision", obj.get("ArchiveRevision"));
		Info.put("ArchiveRevisionUUID", "");
		Info.put("SchemaVersion", "2.0");
		
		obj = getArchiveAttributes();
		Info.put("ArchiveAttributes", obj.get("attributes"));
		
		// A null branch means all branches; this must happen before the "None" comparison below.
		if(branchID == null) branchID = "All";
		
		if(branchID.equals("None")) return dump;
		
		obj = getBranches();
		dump.put("Branch", obj.get("branches"));
		
		JSONObject resourcesAttributes = getAllResourcesAttributesForBranch(branchID);
		JSONArray resources = (JSONArray) resourcesAttributes.get("resources");
		dump.put("Resources", resources);
		
		JSONArray users = (JSONArray) getArchiveUsersList().get("users");
		dump.put("Users", users);
		
		JSONArray comments = (JSONArray) getCommentsToc().get("comments");
		dump.put("Comments", comments);
		
		JSONArray thumbnails = (JSONArray) getThumbnails().get("thumbnails");
		dump.put("Thumbnails", thumbnails);
		
		return dump;
	}

	/**
	 * Rebuilds an archive from a dump produced by dump or getEmptyTemplateDump. Each Info field is
	 * read with toString, so every one of the five must be present.
	 */
	public void createFromDump(JSONObject dump) throws Exception {
		// Runs first so that every create call below has tables to write into.
		createArchiveTables();
		
		JSONObject info = (JSONObject) dump.get("Info");
		String format = info.get("ArchiveFormat").toString();
		// ArchiveAttributes is stored as its JSON text rather than as an object.
		String attributes = info.get("ArchiveAttributes").toString();
		String revision = info.get("ArchiveRevision").toString();
		String schemaVersion = info.get("SchemaVersion").toString();
		String revisionUUID = info.get("ArchiveRevisionUUID").toString();
		
		///////// Archive Info //////////
		createArchiveData("ArchiveRevision", "0");
		// Stores the SchemaVersion string as given, so an imported 1.0 dump stays 1.0 in the new
		// archive.
		createArchiveData("SchemaVersion", schemaVersion);
		createArchiveData("ArchiveFormat", format);
		createArchiveData("ArchiveRevisionUUID", revisionUUID);
		createArchiveData("ArchiveAttributes", attributes);
		
		////////// Branches //////////
		JSONArray list = (JSONArray) dump.get("Branch");
		for(Object obj : list) {
			JSONObject jsonObj = (JSONObject)obj;
			createBranch((String)jsonObj.get("branchID"), (JSONObject)jsonObj.get("ATTRIBUTES"));
		}

		/////////// Resources ///////////
		list = (JSONArray) dump.get("Resources");
		for(Object obj : list) {
			JSONObject jsonObj = (JSONObject)obj;
			// Accepts both spellings: upper-case "DATA" as in the template and lower-case "data"
			// as written by dump.
			String data = (jsonObj.get("DATA") != null) ? (String)jsonObj.get("DATA") : (String)jsonObj.get("data");
			createResource((String)jsonObj.get("ID"), (String)jsonObj.get("BRANCHID"), (JSONObject)jsonObj.get("ATTRIBUTES"), data);
		}
		
		/////////// Thumbnails ///////////
		list = (JSONArray) dump.get("Thumbnails");
		for(Object obj : list) {
			JSONObject jsonObj = (JSONObject)obj;
			createThumbnail((String)jsonObj.get("ID"), (JSONObject)jsonObj.get("ATTRIBUTES"));
		}
		
		/////////// Users ///////////
		list = (JSONArray) dump.get("Users");
		for(Object obj : list) {
			JSONObject jsonObj = (JSONObject)obj;
			// Only each user's ATTRIBUTES object is passed on, serialized to JSON text.
			createUser(((JSONObject)jsonObj.get("ATTRIBUTES")).toJSONString());
		}
		
		/////////// Comments ///////////
		list = (JSONArray) dump.get("Comments");
		for(Object obj : list) {
			JSONObject jsonObj = (JSONObject)obj;
			// Uses the seven-argument overload, which takes the attributes, text and creator from
			// the dump instead of generating them. The text is read from the lower-case "data" key
			// that dump writes.
			createComment((String)jsonObj.get("ID"), (String)jsonObj.get("RESOURCEID"), (String)jsonObj.get("BRANCHID"), (String)jsonObj.get("COMMENTPARENTID"), (JSONObject)jsonObj.get("ATTRIBUTES"), (String)jsonObj.get("data"), (String)jsonObj.get("USERID"));
		}
		
		// Once all modifications are done set Archive revision back to it's original value
		setArchiveData("ArchiveRevision", revision);
	}
	///////////////////////// Generic Archive Methods ///////////////

	abstract public void createArchiveTables() throws Exception;
	/**
	 * Stores one key/value pair of archive-level metadata; createFromDump writes five such keys.
	 */
	abstract public JSONObject createArchiveData(String key, String value) throws Exception;
	/**
	 * dump and getToc read "format" and "ArchiveRevision" from the returned object.
	 */
	abstract public JSONObject getArchiveFormat() throws Exception;
	/**
	 * The returned object must hold the attributes under "attributes".
	 */
	abstract public JSONObject getArchiveAttributes() throws Exception;
	abstract public Long getArchiveRevision() throws Exception;
	
	////////////////////////// Branches ////////////////////////
	
	abstract public JSONObject createBranch(String branchID, JSONObject branchAttributes) throws Exception;
	/**
	 * The returned object must hold the branch list under "branches".
	 */
	abstract public JSONObject getBranches() throws Exception;
	
	//////////////////////////// Resources /////////////////////////
	
	// Archive data
	abstract public JSONObject getArchiveData(String key, String resultKey) throws Exception;
	/**
	 * The returned object must hold a "resources" array whose entries carry "ID" and "BRANCHID".
	 */
	abstract public JSONObject getAllResourcesAttributesForBranch(String branchID) throws Exception;
	/**
	 * dump expects a "data" object keyed by resource ID and branch ID joined with "|".
	 */
	abstract public JSONObject getResourcesData(String resourceIDs[], String branchID) throws Exception;
	abstract public JSONObject setArchiveData(String key, String value) throws Exception;
	abstract public JSONObject getResourceData(String resourceID, String branchID) throws Exception;
	abstract public JSONObject setResourceData(String resourceID, String branchID, String data) throws Exception;
	abstract public JSONObject getResourceAttributes(String resourceID, String branchID) throws Exception;
	abstract public JSONObject setResourceAttributes(String resourceID, String branchID, JSONObject attributes) throws Exception;
	abstract public JSONObject deleteResources(String resourceIDs[], String branchID) throws Exception;

	///////////////////////// Thumbnails //////////////////////
	
	abstract public JSONObject getThumbnails() throws Exception;
	abstract public JSONObject getThumbnail(String thumbnailID) throws Exception;
	abstract public JSONObject setThumbnail(String thumbnailID, JSONObject attributes) throws Exception;
	abstract public JSONObject createThumbnail(String thumbnailID, JSONObject attributes) throws Exception;
	abstract public JSONObject deleteThumbnails(String[] thumbnailIDs) throws Exception;
	
	///////////////////////////// Branches ///////////////
	abstract public JSONObject setArchiveAttributes(JSONObject attributes) throws Exception;
	
	abstract public JSONObject setResourceBranchID(String resourceID, String oldBranchID, String newBranchID) throws Exception;
	abstract public JSONObject deleteBranches(String branchIDs[]) throws Exception;
	abstract public JSONObject setBranchAttributes(String branchID, JSONObject attributes) throws Exception;

	///////////////////////////// Resources ///////////////
	abstract public JSONObject createResource(String resourceID, String branchID, JSONObject attributes, String data) throws Exception;
	
	///////////////////////////// Comments ///////////////
	abstract public JSONObject createComment(String commentID, String resourceID, String branchID, String commentParentID, String data) throws Exception;
	/**
	 * The overload used when importing, with explicit attributes and creator; unlike the
	 * five-argument form, it returns an int.
	 */
	abstract public int createComment(String commentID, String resourceID, String branchID, String commentParentID, JSONObject attributes, String data, String creatorUserID) throws Exception;
	abstract public JSONObject importComment(String commentID, String resourceID, String branchID, String commentParentID, JSONObject attributes, String data) throws Exception;
	
	/**
	 * dump expects a "comments" array whose entries carry "ID" and "DATA".
	 */
	abstract public JSONObject getCommentsData(String commentIDs[]) throws Exception;
	abstract public JSONObject setCommentData(String commentID, String data) throws Exception;
	/**
	 * The returned object must hold a "comments" array whose entries carry "ID".
	 */
	abstract public JSONObject getCommentsToc() throws Exception;
	abstract public JSONObject updateCommentsAttributes(String commentIDs[], String attributes[]) throws Exception;
	abstract public JSONObject deleteComments(String commentIDs[]) throws Exception;
	
	////////////////////////// Users //////////////////////
	abstract public JSONObject createMyUser(String filteredAttributes) throws Exception;
	abstract public int createUser(String attributes) throws Exception;
	abstract public JSONObject updateMyUser(String updateAttributes) throws Exception;
	/**
	 * The returned object must hold the list under "users".
	 */
	abstract public JSONObject getArchiveUsersList() throws Exception;
	
	
	/**
	 * Makes membership of userID in the named list match attributeValue: it adds only when absent
	 * and removes only when present, so repeated calls leave one copy. The attribute must already
	 * be a JSONArray.
	 */
	private static void toggle(JSONObject attributes, String attributeName, Boolean attributeValue, String userID) throws ParseException {
		JSONArray list = (JSONArray) attributes.get(attributeName);
		
		boolean alreadyIn = list.contains(userID);
		if(attributeValue && !alreadyIn) list.add(userID);
		else if(!attributeValue && alreadyIn) list.remove(userID);
		attributes.put(attributeName, list);
	}
	
	/**
	 * Applies each setter found in parameters to newAttributes in place; absent parameters leave
	 * fields untouched. The steps run in a fixed order, and deleteTimestamps comes last, so its
	 * early return skips nothing else.
	 */
	public static void smartAttributesUpdate(JSONObject newAttributes, JSONObject parameters, String myUserID, String creatorUserID) throws ParseException {
		Boolean value = (Boolean) parameters.get("setReadStatus");
		if(value != null) toggle(newAttributes, "readBy", value, myUserID);
		
		value = (Boolean) parameters.get("setLikedStatus");
		if(value != null) {
			// Liking also marks the comment as read, but only when a readBy list already exists.
			toggle(newAttributes, "likedBy", value, myUserID);
			JSONArray readByArray = (JSONArray) newAttributes.get("readBy");
			if(readByArray != null && !readByArray.contains(myUserID)) readByArray.add(myUserID);
		}
		
		value = (Boolean) parameters.get("setResolvedStatus");
		if(value != null) {
			Object currentResolvedValue = newAttributes.get("resolved");
			boolean currentResolved = (currentResolvedValue != null) && (boolean) currentResolvedValue;
			// Only a change of state is recorded. Resolving an already resolved comment keeps the
			// first resolver in resolvedBy; unresolving clears resolvedBy to an empty string.
			if(!currentResolved && value) {
				newAttributes.put("resolved", value);
				newAttributes.put("resolvedBy", myUserID);
			} else if(currentResolved && !value) {
				newAttributes.put("resolved", value);
				newAttributes.put("resolvedBy", "");
			}
		}
		
		String strValue = (String) parameters.get("setParentID");
		if (strValue != null) newAttributes.put("parentID", strValue);
		
		strValue = (String) parameters.get("setTimestamp");
		// Stores the string exactly as given, while createCommentAttributes stores a long.
		if (strValue != null) newAttributes.put("timestamp", strValue);
		
		value = (Boolean) parameters.get("setTrashedStatus");
		// Unlike resolved, trashed is always overwritten, and trashedBy is set to the caller on
		// true and cleared on false.
		if(value != null) {
			newAttributes.put("trashed", value);
			if(value)
				newAttributes.put("trashedBy", myUserID);
			else
				newAttributes.put("trashedBy", "");
		}
		
		JSONArray setterList = (JSONArray) parameters.get("setTimestamps");
		if(setterList != null) {

			JSONObject timestamps = (JSONObject) newAttributes.get("timestamps");
			if(timestamps == null) timestamps = new JSONObject();
			// One clock reading is shared, so every key named in a single call gets the same
			// millisecond value; keys already present are overwritten.
			long now = System.currentTimeMillis();
			for(Object o : setterList) {
				String setter = (String) o;
				if(timestamps.containsKey(setter))
					timestamps.replace(setter, now);
				else
					timestamps.put(setter, now);
			}
			newAttributes.put("timestamps", timestamps);
		}
		
		setterList = (JSONArray) parameters.get("deleteTimestamps");
		if(setterList != null) {
			JSONObject timestamps = (JSONObject) newAttributes.get("timestamps");
			// With no timestamps object there is nothing to delete, and because this is the last
			// step, returning simply ends the update.
			if(timestamps == null) return;
			for(Object o : setterList) {
				String setter = (String) o;
				if(timestamps.containsKey(setter)) timestamps.remove(setter);
			}
		}
	}
	
	/**
	 * Builds a user record from profile info with exactly four keys. displayName falls back to
	 * name, so profile {name:"ann"} gives displayName "ann" and userName "ann".
	 */
	public static JSONObject getUpdatedUserAttribute(String updateAttributes, JSONObject myUserInfo) throws Exception {
		JSONObject newAttributes = new JSONObject();
		
		String displayName = (String) ((myUserInfo.get("displayName") != null) ? myUserInfo.get("displayName") : myUserInfo.get("name"));
		newAttributes.put("displayName", displayName);
		newAttributes.put("userName", myUserInfo.get("name"));
		newAttributes.put("avatar", myUserInfo.get("avatarURL"));
		newAttributes.put("email", myUserInfo.get("email"));
		
		// A null or empty update string leaves the profile values as they are.
		if(updateAttributes != null && !updateAttributes.equals("")) {
			JSONParser parser=new JSONParser();
			JSONObject attributes = (JSONObject)parser.parse(updateAttributes);
			
			for(Object key : attributes.keySet()) {
				// Only the four keys already built can be overridden;
				// {"displayName":"A","role":"x"} replaces displayName and drops role.
				if(!newAttributes.containsKey(key))continue;
				newAttributes.put(key, attributes.get(key));
			}
		}
		
		return newAttributes;
	}

	/**
	 * Creates the default attribute set for a new comment, with the same keys that
	 * smartAttributesUpdate reads and writes.
	 */
	static JSONObject createCommentAttributes(String commentParentID, String userID) {
		JSONObject attributes = new JSONObject();
		
		JSONArray readBy = new JSONArray();
		long timestamp = System.currentTimeMillis();
		
		// The author starts out as having read their own comment.
		readBy.add(userID);
		// A null parent is stored as an empty string.
		attributes.put("parentID", commentParentID == null ? "" : commentParentID);
		attributes.put("readBy", readBy);
		attributes.put("timestamp", timestamp);
		attributes.put("trashed", false);
		attributes.put("trashedBy", "");
		attributes.put("likedBy", new JSONArray());
		attributes.put("timestamps", new JSONObject());
		attributes.put("resolved", false);
		attributes.put("resolvedBy", "");
		
		return attributes;
	}
	
	/**
	 * Returns true only if every entry is a reserved name ("Master", "All" or "None") or matches
	 * the pattern. An empty array returns true.
	 */
	public static boolean validateIDs(String[] IDs) {
		// matches() anchors the pattern at both ends, so the whole string must be hex groups of
		// 8-4-4-4-12 characters joined by hyphens, in either letter case.
		Pattern p = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}?");
		for(String resourceID : IDs) {
			if(resourceID.equals("Master") || resourceID.equals("All") || resourceID.equals("None")) continue;
			
			Matcher m = p.matcher(resourceID);
			if(!m.matches()) return false;
		}
		
		return true;
	}
}
