/*
 * Groups fixed string values into nested classes: branch IDs, keys for archive-level data, comment
 * attribute names, names of comment attribute setter operations, and access roles.
 * TorrovelArchiveAO compares branch IDs against Branch.AllBranches. Role levels are held as
 * numeric strings.
 */
package com.torrovel.bmpr;

public final class TorrovelArchiveConstants {

    /**
     * Version string for the storage layout; it is a String, so compare it with equals.
     */
    public static final String CurrentSchemaVersion = "2.0";
    
    /**
     * AllBranches, together with a null branch ID, selects every branch in TorrovelArchiveAO
     * queries.
     */
    public final class Branch {
        /**
         * Fixed ID of the main branch; AllBranches and NoBranch are selector values, not real
         * branch IDs.
         */
        public static final String MasterBranchID   = "Master";
        public static final String AllBranches      = "All";
        public static final String NoBranch         = "None";
    }

    /**
     * These are the keys for archive-level data; ArchiveFormat and ArchiveAttributes are the keys
     * TorrovelArchiveAO reads and writes.
     */
    public final class Info {
        public static final String SchemaVersion            = "SchemaVersion";
        public static final String ArchiveFormat            = "ArchiveFormat";
        public static final String ArchiveRevision          = "ArchiveRevision";
        public static final String ArchiveAttributes        = "ArchiveAttributes";
        public static final String ArchiveRevisionUUID      = "ArchiveRevisionUUID";
    }

    /**
     * Names of keys inside a comment's ATTRIBUTES object, such as who read, liked, trashed or
     * resolved it.
     */
    public final class CommentAttributes {
        public static final String ParentID     = "parentID";
        public static final String ReadBy       = "readBy";
        public static final String Timestamp    = "timestamp";
        public static final String Trashed      = "trashed";
        public static final String TrashedBy    = "trashedBy";
        public static final String LikedBy      = "likedBy"; 
        public static final String Timestamps   = "timestamps";
        public static final String Resolved     = "resolved";
        public static final String ResolvedBy   = "resolvedBy";
    }

    /**
     * Names of update operations that act on the comment attributes listed above.
     */
    public final class CommentAttributesSetters {
        public static final String setReadStatus        = "setReadStatus";
        public static final String setLikedStatus       = "setLikedStatus"; 
        public static final String setTrashedStatus     = "setTrashedStatus";
        public static final String setTimestamps        = "setTimestamps";
        public static final String deleteTimestamps     = "deleteTimestamps"; 
        public static final String setParentID          = "setParentID";
        public static final String setTimestamp         = "setTimestamp";
        public static final String setResolvedStatus    = "setResolvedStatus";
    }

    /**
     * Roles are the strings "0" to "4", in the order no access, viewer, commenter, editor, admin.
     * Because they are text, compare them with equals or parse them to int before ranking them.
     */
    public final class Role {
        public static final String ROLE_NO_ACCESS   = "0";
        public static final String ROLE_VIEWER      = "1";
        public static final String ROLE_COMMENTER   = "2";
        public static final String ROLE_EDITOR      = "3";
        public static final String ROLE_ADMIN       = "4";
    }
}
