/*
 * Stores an archive in a relational database reached through one JDBC connection, with tables for
 * INFO key/value pairs, branches, resources, thumbnails, users and comments, and turns rows into
 * json-simple objects whose ATTRIBUTES text is usually parsed into JSON. Reads build a JSONObject
 * from a query, and many of them end in finalise, which adds the current revision. Most writes run
 * a single statement and pass the affected-row count to finaliseWithAffectedRowsCheck, which bumps
 * the ArchiveRevision value in INFO when at least one row changed. Multi-ID reads and deletes
 * build an IN list with one ? per ID once validateIDs accepts the array. Comment-attribute updates
 * and creating or updating the caller's own user read the name from userInfo without a null check,
 * and every query needs the tables that createArchiveTables creates.
 */
package com.torrovel.bmpr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This class is an implementation of {@link TorrovelArchive}.
 * 
 * See {@link TorrovelArchive} for more information.
 * 
 *
 */
public class TorrovelArchiveSqlite extends TorrovelArchive {

	/**
	 * Every query and update in this class runs on this connection, and statements are prepared
	 * anew on each call.
	 */
	private Connection connection;
	/**
	 * Stays null when the one-argument constructor is used; its "name" entry serves as the current
	 * user's ID in USERS and as the USERID of new comments.
	 */
	private JSONObject userInfo;


	/**
	 * Constructor containing just a connection without user info.
	 * 
	 * Note: user info is needed for updating or creating users.
	 * 
	 * @param connection a connection to the db.
	 */
	public TorrovelArchiveSqlite(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Constructor containing connection and user info.
	 * 
	 * @param connection a connection to the db
	 * @param userInfo a JSON object containing information about the user making the operation
	 */
	public TorrovelArchiveSqlite(Connection connection, JSONObject userInfo) {
		this.connection = connection;
		this.userInfo = userInfo;
	}


	@Override
	public JSONObject getArchiveFormat() throws Exception {
		// Returns the INFO row named ArchiveFormat as a plain string under "format", plus the
		// current revision under "ArchiveRevision".
		return getArchiveData("ArchiveFormat", "format");
	}


	@Override
	public JSONObject getArchiveAttributes() throws Exception {
		// ArchiveAttributes is kept as JSON text, so the true flag makes getArchiveData parse it
		// into an object before returning it under "attributes".
		return getArchiveData("ArchiveAttributes", "attributes", true);
	}


	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getThumbnails()
	 */
	@Override
	public JSONObject getThumbnails() throws Exception {
        
		// Unlike the comment and resource-data readers, this result gets no archiveRevision entry;
		// each element holds the ID and the parsed ATTRIBUTES.
		JSONObject result = new JSONObject();
        JSONArray thumbnails = new JSONArray();
 
        // The array is put into the result before it is filled, and later adds still show up
        // because the result holds the same array object.
        result.put("thumbnails", thumbnails);
       
        String sql = "SELECT ID, ATTRIBUTES FROM THUMBNAILS;";
        
        PreparedStatement pstmt = connection.prepareStatement(sql);
        ResultSet rs = pstmt.executeQuery();
  
        JSONParser parser = new JSONParser();
       
        while (rs.next()) {
           
        	String ID = rs.getString("ID");
            // The stored text must parse to a JSON object: other JSON values fail the cast, and
            // unparsable text throws a ParseException that ends the whole read.
            JSONObject attributes = (JSONObject) parser.parse(rs.getString("ATTRIBUTES"));
            JSONObject thumbnail = new JSONObject();
            
            thumbnail.put("ID", ID);
            thumbnail.put("ATTRIBUTES", attributes);
           
            thumbnails.add(thumbnail);
            
        }
        
        return result;

	}

	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getCommentsData(java.lang.String[])
	 */
	@Override
	public JSONObject getCommentsData(String[] commentsIDs) throws Exception {

        ArrayList<String> placeholders = new ArrayList<String>();

        // The base-class check runs before any SQL is built, so a rejected array never reaches the
        // database.
        if (!validateIDs(commentsIDs))
        	throw new Exception("Invalid IDs");

        for (int i = 0; i < commentsIDs.length; i++) {

    		// One placeholder per ID keeps the values out of the SQL text; for three IDs the
    		// clause becomes IN (?,?,?).
    		placeholders.add("?");

        }
        
        String idsString = String.join(",", placeholders);

        String sql = "SELECT ID, BRANCHID, RESOURCEID, DATA, USERID, ATTRIBUTES FROM COMMENTS WHERE ID in (" + idsString + ");";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        // JDBC parameter positions start at 1, so the ID at array index i binds to position i + 1.
        for (int i = 0; i < commentsIDs.length; i++) {
        	pstmt.setString(i + 1, commentsIDs[i]);
        }
		ResultSet rs = pstmt.executeQuery();
		
		JSONObject res = new JSONObject();
		JSONArray commentArray = new JSONArray();

		JSONParser parser = new JSONParser();
		
		// Rows come back in the database's order, not the order of commentsIDs, and IDs with no
		// row are simply absent from the array.
		while (rs.next()) {
		    
			JSONObject comment = new JSONObject();
			comment.put("ID", rs.getString("ID"));
			comment.put("BRANCHID", rs.getString("BRANCHID"));
			comment.put("RESOURCEID", rs.getString("RESOURCEID"));
			comment.put("USERID", rs.getString("USERID"));
			// ATTRIBUTES is parsed into JSON, while DATA is returned as the stored text.
			comment.put("ATTRIBUTES", parser.parse(rs.getString("ATTRIBUTES")));
			comment.put("DATA", rs.getString("DATA"));
			commentArray.add(comment);

		}
		res.put("comments", commentArray);
		
		// Adds the current revision under "archiveRevision" without changing it, since this is a
		// read.
		return finalise(res);
		
	}

	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getThumbnail(java.lang.String)
	 */
	@Override
	public JSONObject getThumbnail(String thumbnailID) throws Exception {
		
	    String sql = "SELECT ID, ATTRIBUTES FROM THUMBNAILS WHERE ID = ?;";
	    
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, thumbnailID);
	    ResultSet rs = pstmt.executeQuery();
	    
		JSONObject res = new JSONObject();
	    
		// An ID with no row gives a result without ID and ATTRIBUTES.
		if (rs.next()) {
			res.put("ID", rs.getString("ID"));
			// ATTRIBUTES is returned as the stored string here, not parsed as it is in
			// getThumbnails.
			res.put("ATTRIBUTES", rs.getString("ATTRIBUTES"));
		}

        return finalise(res);
	    
	}

	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getBranches()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getBranches() throws Exception {

		// Each element carries the branch ID under "branchID" rather than "ID", and no revision is
		// added to the result.
		JSONObject result = new JSONObject();
        String sql = "SELECT ID, ATTRIBUTES FROM BRANCHES;";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        JSONParser parser = new JSONParser();	

        ResultSet rs = pstmt.executeQuery();
        JSONArray branches = new JSONArray();
        result.put("branches", branches);

        while (rs.next()) {

        	JSONObject branch = new JSONObject();
            branch.put("branchID", rs.getString("ID"));
            JSONObject attributes = (JSONObject) parser.parse(rs.getString("ATTRIBUTES"));
            branch.put("ATTRIBUTES", attributes);
            branches.add(branch);
        }
        
        return result;
    
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getArchiveRevision()
	 */
	@Override
	public Long getArchiveRevision() throws Exception {
		
	    // NAME is the INFO primary key, so the loop sees at most one row; when none exists the
	    // string stays empty and Double.parseDouble throws NumberFormatException.
	    String result = "";
        String sql = "SELECT VALUE FROM INFO WHERE \"NAME\" = ?";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        pstmt.setString(1, "ArchiveRevision");
	    ResultSet rs = pstmt.executeQuery();

        while (rs.next()) {
            result = rs.getString("Value");
        }
        // Parsing as a double before rounding accepts both integer and decimal text: "7" and "7.0"
        // both give 7.
        return Math.round(Double.parseDouble(result));
	    
	}

	
	/**
	 * Adds one to the stored value inside a single SQL statement, so no read-modify-write happens
	 * in Java; here it is called by the two finaliseWithAffectedRowsCheck methods after a write
	 * changed rows.
	 */
	protected void incrementArchiveRevision() throws Exception {

        String sql = "UPDATE INFO SET VALUE = VALUE + 1 WHERE NAME = ?;";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        pstmt.setString(1, "ArchiveRevision");
	    pstmt.executeUpdate();

		
	}

	
	
	
    /* (non-Javadoc)
     * @see com.torrovel.bmpr.TorrovelArchive#getArchiveData(java.lang.String, java.lang.String)
     */
    @Override
    public JSONObject getArchiveData(String key, String resultKey) throws Exception {
    	// The two-argument form returns the value as an unparsed string.
    	return getArchiveData(key, resultKey, false);
    }

    /**
     * Looks up an INFO value by name and returns it under resultKey, parsed as JSON when isJSON is
     * true, with the revision under "ArchiveRevision" (capital A, unlike the "archiveRevision" key
     * that finalise adds).
     */
    @SuppressWarnings("unchecked")
	public JSONObject getArchiveData(String key, String resultKey, boolean isJSON) throws Exception {
       	JSONObject obj = new JSONObject();
        String value = "";
    	String sql = "SELECT VALUE FROM INFO WHERE NAME = ?";
    	
        PreparedStatement pstmt = connection.prepareStatement(sql);
        pstmt.setString(1, key);
        ResultSet rs  = pstmt.executeQuery();

        // A name with no row leaves value empty, and in string mode that empty string is what gets
        // returned.
        while (rs.next()) {
            value = rs.getString("Value");
        }
        
        if (isJSON) {
        	JSONParser parser = new JSONParser();
        	obj.put(resultKey, parser.parse(value));
        } else {
        	obj.put(resultKey, value);
        }
        
        // This runs a second query, which throws if the ArchiveRevision row is missing, so every
        // archive-data read depends on that row as well.
        obj.put("ArchiveRevision", getArchiveRevision());
        
        return obj;


    }


	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getAllResourcesAttributesForBranch(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getAllResourcesAttributesForBranch(String branchID) throws Exception {
		
		PreparedStatement pstmt;
    	
    	// A null branch or the literal "All" lists resources from every branch; any other value
    	// filters by BRANCHID.
    	if (branchID != null && !branchID.equals("All")) {
            String sql = "SELECT ID, BRANCHID, ATTRIBUTES FROM RESOURCES WHERE BRANCHID = ?";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, branchID);
    	} else {
            String sql = "SELECT ID, BRANCHID, ATTRIBUTES FROM RESOURCES";
            pstmt = connection.prepareStatement(sql);
    	}
        
        ResultSet rs = pstmt.executeQuery();
        
		JSONObject result = new JSONObject();
        JSONArray resources = new JSONArray();
		
		JSONParser parser = new JSONParser();

        while (rs.next()) {

        	// Parsing happens before the row object is built, so one bad ATTRIBUTES value aborts
        	// the whole listing.
        	JSONObject attributes = (JSONObject) parser.parse(rs.getString("ATTRIBUTES")); 
        	
        	JSONObject resource = new JSONObject();
        	resource.put("ID", rs.getString("ID"));
        	resource.put("BRANCHID", rs.getString("BRANCHID"));
        	resource.put("ATTRIBUTES", attributes);

        	resources.add(resource);
			
        }
        
        // The listing is returned without an archiveRevision entry.
        result.put("resources", resources);

		return result;

	}

	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getResourcesData(java.lang.String[], java.lang.String)
	 */
	@Override
	public JSONObject getResourcesData(String[] resourceIDs, String branchID) throws Exception {
		
        ArrayList<String> placeholders = new ArrayList<String>();
        
        if (!validateIDs(resourceIDs))
        	throw new Exception("Invalid IDs");

        for (int i = 0; i < resourceIDs.length; i++) {

    		placeholders.add("?");

        }
        
        String idsString = String.join(",", placeholders);
        PreparedStatement pstmt;
    	
    	// With a branch filter the branch binds to the position after the IDs, e.g. position 3 for
    	// two IDs; binding it before the ID loop is fine because JDBC binds by position.
    	if (branchID != null && !branchID.equals("All")) {
            String sql = "SELECT ID, BRANCHID, DATA FROM RESOURCES WHERE ID in (" + idsString +  ") AND BRANCHID = ?;";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(resourceIDs.length + 1, branchID);
    	} else {
            String sql = "SELECT ID, BRANCHID, DATA FROM RESOURCES WHERE ID in (" + idsString +  ");";
            pstmt = connection.prepareStatement(sql);
    	}
    	for (int i = 0; i < resourceIDs.length; i++) {
    		pstmt.setString(i + 1, resourceIDs[i]);
    	}
        
        ResultSet rs  = pstmt.executeQuery();
        
		JSONObject res = new JSONObject();
		JSONObject data = new JSONObject();
    
        while (rs.next()) {
            
        	// Keys join ID and branch with a pipe, so resource r1 in branch main appears as
        	// "r1|main", and the same ID found in two branches gives two entries.
        	data.put(rs.getString("ID") + "|" + rs.getString("BRANCHID"), rs.getString("DATA"));

        }
        
		res.put("data", data);
        
		return finalise(res); 
       
	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getCommentsToc()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getCommentsToc() throws Exception {
		
		JSONObject result = new JSONObject();
		JSONArray comments = new JSONArray();
	    String sql = "SELECT ID, BRANCHID, RESOURCEID, USERID, ATTRIBUTES FROM COMMENTS";
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    JSONParser parser = new JSONParser();
	    
	    ResultSet rs = pstmt.executeQuery();
	    JSONObject attributes = new JSONObject();
	    JSONObject comment = new JSONObject();
	    
	    // A fresh object is made for each row so array elements stay independent; DATA is not
	    // selected, so this table of contents carries no comment text.
	    while (rs.next()) {
	    	
	    	attributes = (JSONObject) parser.parse(rs.getString("ATTRIBUTES"));
	    	comment = new JSONObject();
	    	comment.put("ID", rs.getString("ID"));
	    	comment.put("BRANCHID", rs.getString("BRANCHID"));
	    	comment.put("RESOURCEID", rs.getString("RESOURCEID"));
	    	comment.put("USERID", rs.getString("USERID"));
	    	comment.put("ATTRIBUTES", attributes);
	    	
	    	comments.add(comment);
	    	
	    }
	    
	    result.put("comments", comments);
	    return result;

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getResourceData(java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject getResourceData(String resourceID, String branchID) throws Exception {
		
	    String sql = "SELECT DATA FROM RESOURCES WHERE ID = ? AND BRANCHID = ?;";
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, resourceID);
	    pstmt.setString(2, branchID);
	    ResultSet rs = pstmt.executeQuery();
	    
		JSONObject res = new JSONObject();

	    // A missing ID and branch pair gives "data": null rather than an error.
	    res.put("data", rs.next() ? rs.getString("DATA") : null);
	    
	    return finalise(res);

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setResourceData(java.lang.String, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject setResourceData(String resourceID, String branchID, String data) throws Exception {
		
        String sql = "UPDATE RESOURCES SET DATA = ? WHERE ID = ? AND BRANCHID = ?;";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        pstmt.setString(1, data);
        pstmt.setString(2, resourceID);
        pstmt.setString(3, branchID);
           
        int affectedRows = pstmt.executeUpdate();

        // Zero rows means the ID and branch pair does not exist; the reply then holds only an
        // error and the revision stays unchanged.
        return finaliseWithAffectedRowsCheck(affectedRows);		

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setCommentData(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject setCommentData(String commentID, String data) throws Exception {
		
		String [] commentsIDs = new String[1];
		commentsIDs[0] = commentID;
		// Reads the stored comment first; if the ID has no row the list is empty and get(0) throws
		// IndexOutOfBoundsException before anything is written.
		JSONObject result = getCommentsData(commentsIDs);
		
		JSONArray comments = (JSONArray) result.get("comments");
		JSONObject comment = (JSONObject) comments.get(0);
		
		JSONObject oldAttributes = (JSONObject) comment.get("ATTRIBUTES");
		JSONParser parser = new JSONParser();
		// Serialising and re-parsing yields a separate object, which is written back alongside the
		// new DATA and echoed in the reply as JSON text.
		JSONObject newAttributes = (JSONObject) parser.parse(oldAttributes.toJSONString());
		
		
		String sql = "UPDATE COMMENTS SET DATA = ?, ATTRIBUTES = ? WHERE ID = ?;";
	    PreparedStatement pstmt = connection.prepareStatement(sql);    
	    pstmt.setString(1, data);
	    pstmt.setString(2, newAttributes.toJSONString());
	    pstmt.setString(3, commentID);
	    
	    int affectedRows = pstmt.executeUpdate();
	    
		JSONObject res = new JSONObject();
		
	    res.put("attributes", newAttributes.toJSONString());
	    res.put("data", data);

	    return finaliseWithAffectedRowsCheck(res, affectedRows);		

	}
	
	
	/**
	 * Merges a JSON string of changes into one comment's stored attributes through
	 * smartAttributesUpdate, passing the current user's name and the comment's creator, then
	 * writes the merged object back.
	 */
	private JSONObject updateCommentAttributes(String commentID, String attributes) throws Exception {
		
		String [] commentsIDs = new String[1];
		commentsIDs[0] = commentID;
		JSONObject result = getCommentsData(commentsIDs);
		
		JSONArray comments = (JSONArray) result.get("comments");
		JSONObject comment = (JSONObject) comments.get(0);
		
		JSONObject oldAttributes = (JSONObject) comment.get("ATTRIBUTES");
		JSONParser parser = new JSONParser();
		
		JSONObject newAttributes = (JSONObject) parser.parse(oldAttributes.toJSONString());
		JSONObject parameters = (JSONObject) parser.parse(attributes);
		
		// userInfo must be set here; with the one-argument constructor it is null and this line
		// throws NullPointerException.
		String myUserID = (String) userInfo.get("name");
		String creatorUserID = (String) comment.get("USERID");
		
		smartAttributesUpdate(newAttributes, parameters, myUserID, creatorUserID);
		
		String sql = "UPDATE COMMENTS SET ATTRIBUTES = ? WHERE ID = ?;";
	    PreparedStatement pstmt = connection.prepareStatement(sql); 
	    pstmt.setString(1, newAttributes.toJSONString());
	    pstmt.setString(2, commentID);

	    
	    int affectedRows = pstmt.executeUpdate();
	    
		JSONObject res = new JSONObject();
		
	    res.put("attributes", newAttributes.toJSONString());
	    
	    // Each call that updates its row bumps the revision once and reports the new value.
	    return finaliseWithAffectedRowsCheck(res, affectedRows);		

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#updateCommentsAttributes(java.lang.String[], java.lang.String[])
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject updateCommentsAttributes(String[] commentIDs, String[] attributesArray) throws Exception {
		
		JSONObject result = new JSONObject();
		JSONArray newAttributesArray = new JSONArray();
		// attributesArray is read in step with commentIDs, so it needs at least as many entries,
		// or the loop throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<commentIDs.length;  i++) {
			String id = commentIDs[i];
			String attributes = attributesArray[i];
			JSONObject newAttributes = updateCommentAttributes(id, attributes);
			JSONObject el = new JSONObject();
			el.put("commentID", id);
			// The stored element is the whole reply of updateCommentAttributes, so it holds the
			// attributes text and its archiveRevision, or an error.
			el.put("attributes", newAttributes);
			newAttributesArray.add(el);
		}
		
		result.put("attributes", newAttributesArray);
		
		// commentIDs.length is passed as the affected-row count, so a non-empty call bumps the
		// revision once more on top of each inner update: two updated comments give three
		// increments. An empty array yields the error reply.
		return finaliseWithAffectedRowsCheck(result, commentIDs.length);
		
	}

	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getArchiveUsersList()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getArchiveUsersList() throws Exception {
		
	    // Returns every user with parsed ATTRIBUTES and no archiveRevision entry.
	    String sql = "SELECT ID, ATTRIBUTES FROM USERS;";
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    ResultSet rs = pstmt.executeQuery();

	    JSONArray users = new JSONArray();
	    JSONParser parser = new JSONParser();

		while (rs.next()) {
		    
			JSONObject user = new JSONObject();
		    user.put("ID", rs.getString("ID"));
		    user.put("ATTRIBUTES", parser.parse(rs.getString("ATTRIBUTES")));
	    
			users.add(user);
		
		}

		JSONObject res = new JSONObject();
		res.put("users", users);

		return res;
		
	}

	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#updateMyUser(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject updateMyUser(String updateAttributes) throws Exception {

		// The base class builds the new attributes from the update string and userInfo; the row
		// changed is the one whose ID equals userInfo's name.
		JSONObject newAttributes = TorrovelArchive.getUpdatedUserAttribute(updateAttributes, userInfo);
	
		String sql = "UPDATE USERS SET ATTRIBUTES = ? WHERE ID = ?;";
	    PreparedStatement pstmt = connection.prepareStatement(sql); 
	    pstmt.setString(1, newAttributes.toJSONString());
	    pstmt.setString(2, (String) userInfo.get("name"));
	    int affectedRows = pstmt.executeUpdate();

	    // The reply carries only the revision, or an error when no USERS row has this name.
	    return finaliseWithAffectedRowsCheck(new JSONObject(), affectedRows);
	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createMyUser(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject createMyUser(String updateAttributes) throws Exception {
		
		// Loads every user to see whether the current name is already an ID, so the choice between
		// insert and update is made in Java rather than in SQL.
		JSONObject users = getArchiveUsersList();
		boolean alreadyIn = false;
		
		for (Object user : (JSONArray) users.get("users")) {
			
			// users are stored with the user name as their ID
			if (Objects.equals(((JSONObject) user).get("ID"), this.userInfo.get("name"))) {
				alreadyIn = true;
				break;
			}
			
		}
		
		if (alreadyIn) {
		
			// An existing user with no update text gets the full user list back, with no write and
			// no revision change.
			if (updateAttributes == null || updateAttributes.equals("")) {
				return users;
			} else {
				return updateMyUser(updateAttributes);
			}
			
		
		} else {
			
			// A new user is inserted with the user name as ID and the built attributes, and the
			// revision is bumped on success.
			JSONObject newAttributes = TorrovelArchive.getUpdatedUserAttribute(updateAttributes, this.userInfo);
			
			String sql = "INSERT INTO USERS (ID, ATTRIBUTES) VALUES (?, ?);";
			
		    PreparedStatement pstmt = connection.prepareStatement(sql);
		    pstmt.setString(1, (String) this.userInfo.get("name"));
		    pstmt.setString(2, newAttributes.toJSONString());
	
		    int affectedRows = pstmt.executeUpdate();
		    
		    return finaliseWithAffectedRowsCheck(new JSONObject(), affectedRows);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createUser(java.lang.String)
	 */
	@Override
	public int createUser(String userAttributes) throws Exception {
	
		// The USERS ID comes from the "userName" field of the given JSON, and the original string,
		// not a re-serialised copy, is stored as the attributes.
		JSONParser parser = new JSONParser();
		JSONObject attributes = (JSONObject) parser.parse(userAttributes);
		
		String sql = "INSERT INTO USERS (ID, ATTRIBUTES) VALUES (?, ?);";
		
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, (String) attributes.get("userName"));
	    pstmt.setString(2, userAttributes);

	    // Returns the raw row count; the revision is neither bumped nor reported.
	    return pstmt.executeUpdate();
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#getResourceAttributes(java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject getResourceAttributes(String resourceID, String branchID) throws Exception {
		
		PreparedStatement pstmt;
		boolean allBranch;
    	
    	// With a named branch one row's attributes are returned; with null or "All" every branch
    	// holding the ID is returned, keyed by branch ID, e.g. {"main": {...}, "b2": {...}}.
    	if (branchID != null && !branchID.equals("All")) {
    		String sql = "SELECT ATTRIBUTES FROM RESOURCES WHERE ID = ? AND BRANCHID = ?;";
    		pstmt = connection.prepareStatement(sql);
        	pstmt.setString(1, resourceID);
        	pstmt.setString(2, branchID);
        	allBranch = false;
    	} else {
    		String sql = "SELECT ID, BRANCHID, ATTRIBUTES FROM RESOURCES WHERE ID = ?;";
    		pstmt = connection.prepareStatement(sql);
        	pstmt.setString(1, resourceID);
        	allBranch = true;
    	}
    	
    	ResultSet rs = pstmt.executeQuery();
	    
		JSONObject res = new JSONObject();
		JSONObject data = new JSONObject();
		JSONParser parser = new JSONParser();
		
		if (allBranch) {
			
			while (rs.next()) {
				
				data.put(rs.getString("BRANCHID"), parser.parse(rs.getString("ATTRIBUTES")));
				
			}
			
			res.put("attributes", data);

		} else {

			// A missing ID and branch pair yields "attributes": null.
			res.put("attributes", rs.next() ? parser.parse(rs.getString("ATTRIBUTES")) : null);
		
		}
		
	    return finalise(res);
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setResourceAttributes(java.lang.String, java.lang.String, org.json.simple.JSONObject)
	 */
	@Override
	public JSONObject setResourceAttributes(String resourceID, String branchID, JSONObject attributes) throws Exception {
		
        String sql = "UPDATE RESOURCES SET ATTRIBUTES = ? WHERE ID = ? AND BRANCHID = ?;";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        // attributes must not be null here, since toJSONString is called on it directly.
        pstmt.setString(1, attributes.toJSONString());
        pstmt.setString(2, resourceID);
        pstmt.setString(3, branchID);
           
        int affectedRows = pstmt.executeUpdate();

        return finaliseWithAffectedRowsCheck(affectedRows);		
	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#deleteResources(java.lang.String[], java.lang.String)
	 */
	@Override
	public JSONObject deleteResources(String[] resourceIDs, String branchID) throws Exception {
        
		
		List<String> placeholders = new ArrayList<String>();

        if (!validateIDs(resourceIDs))
        	throw new Exception("Invalid IDs");

        
        for (int i = 0; i < resourceIDs.length; i++) {

    		placeholders.add("?");

        }
        
        String idsString = String.join(",", placeholders);
        
        PreparedStatement pstmt;
    	
    	// With a branch only these IDs inside that branch are removed; null or "All" removes them
    	// from every branch.
    	if (branchID != null && !branchID.equals("All")) {
            
    		String sql = "DELETE FROM RESOURCES WHERE ID in (" + idsString + ") AND BRANCHID = ?;";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(resourceIDs.length + 1, branchID);
    	} else {
    		
    		String sql = "DELETE FROM RESOURCES WHERE ID in (" + idsString + ");";
            pstmt = connection.prepareStatement(sql);
    	}
    	for (int i = 0; i < resourceIDs.length; i++) {
    		pstmt.setString(i + 1, resourceIDs[i]);
    	}
        
        int affectedRows = pstmt.executeUpdate();
        
        // The revision goes up once however many rows were deleted.
        return finaliseWithAffectedRowsCheck(affectedRows);	

	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#deleteComments(java.lang.String[])
	 */
	@Override
	public JSONObject deleteComments(String[] commentIDs) throws Exception {
		
        List<String> placeholders = new ArrayList<String>();

        if (!validateIDs(commentIDs))
        	throw new Exception("Invalid IDs");

        for (int i = 0; i < commentIDs.length; i++) {

    		placeholders.add("?");

        }
        
        String idsString = String.join(",", placeholders);

        String sql = "DELETE FROM COMMENTS WHERE ID in (" + idsString + ");";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        for (int i = 0; i < commentIDs.length; i++) {
        	pstmt.setString(i + 1, commentIDs[i]);
        }
           
        // Deleting IDs of which only some exist still counts as success, because one affected row
        // is enough.
        int affectedRows = pstmt.executeUpdate();
        
        return finaliseWithAffectedRowsCheck(affectedRows);			
	
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setThumbnail(java.lang.String, org.json.simple.JSONObject)
	 */
	@Override
	public JSONObject setThumbnail(String thumbnailID, JSONObject attributes) throws Exception {

        String sql = "UPDATE THUMBNAILS SET ATTRIBUTES = ? WHERE ID = ?;";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        pstmt.setString(1, attributes.toJSONString());
        pstmt.setString(2, thumbnailID);
           
        int affectedRows = pstmt.executeUpdate();

        return finaliseWithAffectedRowsCheck(affectedRows);		
	
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createThumbnail(java.lang.String, org.json.simple.JSONObject)
	 */
	@Override
	public JSONObject createThumbnail(String thumbnailID, JSONObject attributes) throws Exception {

		// The single ID goes through the same validateIDs check as the batch methods before the
		// insert.
		if (!validateIDs(new String[]{thumbnailID}))
			throw new Exception("Invalid IDs");
		
		// A null attribute object is stored as an empty JSON object, so later reads still find
		// parsable text.
		if (attributes == null)
			attributes = new JSONObject();
		
		String sql = "INSERT INTO THUMBNAILS (ID, ATTRIBUTES) VALUES (?, ?);";
		
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, thumbnailID);
	    pstmt.setString(2, attributes.toJSONString());

	    int affectedRows = pstmt.executeUpdate();
	    
	    return finaliseWithAffectedRowsCheck(affectedRows);		
	
	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#deleteThumbnails(java.lang.String[])
	 */
	@Override
	public JSONObject deleteThumbnails(String[] thumbnailIDs) throws Exception {
		
		List<String> placeholders = new ArrayList<String>();

        if (!validateIDs(thumbnailIDs))
        	throw new Exception("Invalid IDs");

        for (int i = 0; i < thumbnailIDs.length; i++) {

    		placeholders.add("?");

        }
        
        String idsString = String.join(",", placeholders);

        String sql = "DELETE FROM THUMBNAILS WHERE ID in (" + idsString + ");";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        for (int i = 0; i < thumbnailIDs.length; i++) {
        	pstmt.setString(i + 1, thumbnailIDs[i]);
        }
           
        int affectedRows = pstmt.executeUpdate();
        
        return finaliseWithAffectedRowsCheck(affectedRows);			
		
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#deleteBranches(java.lang.String[])
	 */
	@Override
	public JSONObject deleteBranches(String[] branchIDs) throws Exception {
		
		List<String> placeholders = new ArrayList<String>();

        if (!validateIDs(branchIDs))
        	throw new Exception("Invalid IDs");

        for (int i = 0; i < branchIDs.length; i++) {

    		placeholders.add("?");

        }
        
        String idsString = String.join(",", placeholders);

        // Only BRANCHES rows are removed by this statement; RESOURCES rows pointing to those
        // branches are not part of it.
        String sql = "DELETE FROM BRANCHES WHERE ID in (" + idsString + ");";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        for (int i = 0; i < branchIDs.length; i++) {
        	pstmt.setString(i + 1, branchIDs[i]);
        }
           
        int affectedRows = pstmt.executeUpdate();

        return finaliseWithAffectedRowsCheck(affectedRows);	

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setArchiveAttributes(org.json.simple.JSONObject)
	 */ 
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject setArchiveAttributes(JSONObject p_attrs) throws Exception {
		
        // Stored as JSON text in INFO, where getArchiveAttributes parses it back.
        return setArchiveData("ArchiveAttributes", p_attrs.toJSONString());
	
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setBranchAttributes(java.lang.String, org.json.simple.JSONObject)
	 */
	@Override
	public JSONObject setBranchAttributes(String branchID, JSONObject attributes) throws Exception {
		
		if (attributes == null)
			attributes = new JSONObject();
		
        String sql = "UPDATE BRANCHES SET ATTRIBUTES = ? WHERE ID = ?;";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        pstmt.setString(1, attributes.toJSONString());
        pstmt.setString(2, branchID);
           
        int affectedRows = pstmt.executeUpdate();
        
        return finaliseWithAffectedRowsCheck(affectedRows);			
	
	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createArchiveData(java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject createArchiveData(String p_key, String p_value) throws Exception {
		
		// A plain INSERT fails when the name already exists, because NAME is the primary key;
		// setArchiveData uses REPLACE to overwrite instead.
		String sql = "INSERT INTO INFO (NAME, VALUE) VALUES (?, ?);";
		
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, p_key);
	    pstmt.setString(2, p_value);

	    int affectedRows = pstmt.executeUpdate();
	    
	    return finaliseWithAffectedRowsCheck(affectedRows);		
	
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setArchiveData(java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject setArchiveData(String p_key, String p_value) throws Exception {
		
		// REPLACE INTO inserts the pair or replaces the row with the same NAME, so it works
		// whether or not the key exists yet.
		String sql = "REPLACE INTO INFO (NAME, VALUE) VALUES (?, ?);";
		
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, p_key);
	    pstmt.setString(2, p_value);

	    int affectedRows = pstmt.executeUpdate();
	    
	    return finaliseWithAffectedRowsCheck(affectedRows);		

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createResource(java.lang.String, java.lang.String, org.json.simple.JSONObject, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject createResource(String p_resourceID, String p_branchID, JSONObject p_attributes, String p_data) throws Exception {
		
		// Both IDs are validated; then null data becomes an empty string and null attributes an
		// empty object before the insert.
		if (!validateIDs(new String[]{p_resourceID, p_branchID}))
			throw new Exception("Invalid IDs");
		
		if (p_data == null)
			p_data = "";
		
		if(p_attributes == null)
			p_attributes = new JSONObject();
		
		String sql = "INSERT INTO RESOURCES (ID, BRANCHID, DATA, ATTRIBUTES) VALUES (?, ?, ?, ?);";
		
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, p_resourceID);
	    pstmt.setString(2, p_branchID);
	    pstmt.setString(3, p_data);
	    pstmt.setString(4, p_attributes.toJSONString());
	    
	    int affectedRows = pstmt.executeUpdate();
	    
	    return finaliseWithAffectedRowsCheck(affectedRows);
	    
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createBranch(java.lang.String, org.json.simple.JSONObject)
	 */
	@Override
	public JSONObject createBranch(String branchID, JSONObject attributes) throws Exception {
		
		// Null attributes become an empty JSON object, matching createThumbnail and
		// setBranchAttributes.
		if (!validateIDs(new String[]{branchID}))
			throw new Exception("Invalid IDs");
		
		if (attributes == null)
			attributes = new JSONObject();
		
		String sql = "INSERT INTO BRANCHES (ID, ATTRIBUTES) VALUES (?, ?);";
		
	    PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, branchID);
	    pstmt.setString(2, attributes.toJSONString());

	    int affectedRows = pstmt.executeUpdate();

	    return finaliseWithAffectedRowsCheck(affectedRows);

	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createArchiveTables()
	 */
	@Override
	public void createArchiveTables() throws Exception {
		
		
		// Tables are created in dependency order, BRANCHES before RESOURCES and USERS and
		// RESOURCES before COMMENTS, since their foreign keys point backwards; plain CREATE TABLE
		// throws if a table already exists.
		String sql = "CREATE TABLE INFO (NAME VARCHAR(255) PRIMARY KEY, VALUE TEXT);";
		PreparedStatement pstmt = connection.prepareStatement(sql);
		pstmt.executeUpdate();

		sql = "CREATE TABLE BRANCHES (ID VARCHAR(255) PRIMARY KEY, ATTRIBUTES TEXT);";
		pstmt = connection.prepareStatement(sql);
		pstmt.executeUpdate();

		// A resource is identified by the pair of ID and branch, so the same ID can appear once in
		// each branch.
		sql = "CREATE TABLE RESOURCES (ID VARCHAR(255), BRANCHID VARCHAR(255), ATTRIBUTES TEXT, DATA LONGTEXT, PRIMARY KEY (ID, BRANCHID), FOREIGN KEY (BRANCHID) REFERENCES BRANCHES(ID));";
		pstmt = connection.prepareStatement(sql);
		pstmt.executeUpdate();

		sql = "CREATE TABLE THUMBNAILS (ID VARCHAR(255) PRIMARY KEY, ATTRIBUTES MEDIUMTEXT);";
		pstmt = connection.prepareStatement(sql);
		pstmt.executeUpdate();

		sql = "CREATE TABLE USERS (ID VARCHAR(255) PRIMARY KEY, ATTRIBUTES TEXT);";
		pstmt = connection.prepareStatement(sql);
		pstmt.executeUpdate();

		// A comment points to its resource by both ID and branch through the composite foreign
		// key; the parent comment has no column of its own.
		sql = "CREATE TABLE COMMENTS (ID VARCHAR(255) PRIMARY KEY, BRANCHID VARCHAR(255), RESOURCEID VARCHAR(255), DATA LONGTEXT, USERID VARCHAR(255), ATTRIBUTES TEXT, FOREIGN KEY (USERID) REFERENCES USERS(ID), FOREIGN KEY (RESOURCEID, BRANCHID) REFERENCES RESOURCES(ID, BRANCHID));";
		pstmt = connection.prepareStatement(sql);
		pstmt.executeUpdate();
	
	}
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#setResourceBranchID(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject setResourceBranchID(String resourceID, String oldBranchID, String newBranchID) throws Exception {
		
		// Moves one resource to another branch by rewriting its BRANCHID; because of the composite
		// key this fails if the same ID already exists in the new branch.
		String sql = "UPDATE RESOURCES SET BRANCHID = ? WHERE ID = ? AND BRANCHID = ?;";
        PreparedStatement pstmt = connection.prepareStatement(sql); 
        pstmt.setString(1, newBranchID);
        pstmt.setString(2, resourceID);
        pstmt.setString(3, oldBranchID);
           
        int affectedRows = pstmt.executeUpdate();


        return finaliseWithAffectedRowsCheck(affectedRows);			

	}
	 
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createComment(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject createComment(String commentID, String resourceID, String branchID, String commentParentID, String data) throws Exception {
		
        String userID = null;
        // Without user info the comment is recorded under the fixed name "Unknown user".
        if (userInfo == null) {
        	
       		userID = "Unknown user";
       		
        } else {
        	
        	userID = (String) userInfo.get("name");
        	
        }
        	    	        
        // The attributes are built here and passed on, so the reply echoes the same object that
        // was stored.
        JSONObject attributes = createCommentAttributes(commentParentID, userID);
		int affectedRows = createComment(commentID, resourceID, branchID, commentParentID, attributes, data, userID);
		
		JSONObject res = new JSONObject();
		 
		// Success fields are filled only when a row was inserted; otherwise
		// finaliseWithAffectedRowsCheck replaces the reply with an error object.
		if (affectedRows > 0) {
	    
			res.put("commentID", commentID);
		    res.put("resourceID", resourceID);
		    res.put("branchID", branchID);
		    res.put("userID", userID);
			res.put("attributes", attributes);
		
		}
		
		return finaliseWithAffectedRowsCheck(res, affectedRows);	
	
	}

	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#createComment(java.lang.String, java.lang.String, java.lang.String, java.lang.String, org.json.simple.JSONObject, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int createComment(String commentID, String resourceID, String branchID,  String commentParentID, JSONObject attributes,  String data, String userID) throws Exception {
		      
       	// Missing attributes are built from the parent ID and user, so callers may pass null; the
       	// parent ID is stored only inside these attributes.
       	if (attributes == null)
			attributes = createCommentAttributes(commentParentID, userID);

  		// The comment, resource and branch IDs are validated, while data and userID are bound
  		// exactly as given.
  		if (!validateIDs(new String[]{commentID, resourceID, branchID}))
			throw new Exception("Invalid IDs");
		
  		String sql = "INSERT INTO COMMENTS (ID, BRANCHID, RESOURCEID, DATA, USERID, ATTRIBUTES) VALUES (?, ?, ?, ?, ?, ?);";
		
		PreparedStatement pstmt = connection.prepareStatement(sql);
	    pstmt.setString(1, commentID);
	    pstmt.setString(2, branchID);
	    pstmt.setString(3, resourceID);
	    pstmt.setString(4, data);
	    pstmt.setString(5, userID);
	    pstmt.setString(6, attributes.toJSONString());
	    
	    // Returns only the row count; the public wrappers decide whether the revision is bumped.
	    return pstmt.executeUpdate();
  
	}
	
	
	/* (non-Javadoc)
	 * @see com.torrovel.bmpr.TorrovelArchive#importComment(java.lang.String, java.lang.String, java.lang.String, java.lang.String, org.json.simple.JSONObject, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject importComment(String commentID, String resourceID, String branchID, String commentParentID, JSONObject attributes, String data) throws Exception {
		
        String userID = null;
        if (userInfo == null) {
        	
       		userID = "Unknown user";
       		
        } else {
        	
        	userID = (String) userInfo.get("name");
        	
        }
  
  		// The caller's attributes are stored as given, so an imported comment keeps its existing
  		// attribute values instead of freshly built ones.
  		int affectedRows = createComment(commentID, resourceID, branchID, commentParentID, attributes, data, userID);
		
		JSONObject res = new JSONObject();
		 
		if (affectedRows > 0) {
	    
			res.put("commentID", commentID);
			res.put("attributes", attributes);
		
		}
		

        return finaliseWithAffectedRowsCheck(res, affectedRows);	
		

	}

	
	
	private JSONObject finaliseWithAffectedRowsCheck(int affectedRows) throws Exception {
		
		JSONObject ret = new JSONObject();

		// At least one changed row counts as success; zero rows leaves the revision as it was and
		// reports an error.
		if (affectedRows >= 1) {
			
			incrementArchiveRevision();
		
		}else {
			
			ret.put("error", "Command affected no rows");
			
		}
		
		return finalise(ret);
		
	}
	

	/**
	 * On success the caller's object is returned with the revision added; on failure it is dropped
	 * and replaced by an error-only object.
	 */
	private JSONObject finaliseWithAffectedRowsCheck(JSONObject ret, int affectedRows) throws Exception {
		
		JSONObject result;
		
		if (affectedRows >= 1) {
		
			result = ret;
			
			incrementArchiveRevision();
		
		}else {
			
			result = new JSONObject();
			result.put("error", "Command affected no rows");
			
		}
		
		return finalise(result);
		
	}
	
	
	/**
	 * Runs after any increment, so a write reply carries the new revision; it modifies and returns
	 * the object it receives.
	 */
	private JSONObject finalise(JSONObject obj) throws Exception {
		
		obj.put("archiveRevision", getArchiveRevision());
	    return obj;
	
	
	}
	

}
