/*
 * Exercises TorrovelArchiveSqlite on a fresh SQLite file in a JUnit temporary directory. Each
 * database test loads the empty template dump, applies changes, then reads them back through the
 * table of contents, the full dump or the single-row getters. The last test calls the static
 * smartAttributesUpdate directly on parsed JSON and needs no database.
 */
package com.torrovel.bmpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TorrovelArchiveTest {
    private static final String BRANCH = "0A1B2C3D-0000-4000-8000-000000000001";
    private static final String RESOURCE = "0A1B2C3D-0000-4000-8000-000000000002";
    private static final String COMMENT = "0A1B2C3D-0000-4000-8000-000000000003";
    /**
     * IDs of a resource and a thumbnail that the empty template dump itself contains; the non-null
     * checks in missingRowsReadAsEmpty rely on them.
     */
    private static final String TEMPLATE_RESOURCE = "2278E287-509B-183B-1098-2EC38DDDB7D8";
    private static final String TEMPLATE_THUMBNAIL = "88CF5842-BCBA-D75C-0469-2EC39A4BAA60";

    @Test
    void dumpsBackWhatWasPutInWithItsRevision(@TempDir Path dir) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("project.bmpr"))) {
            TorrovelArchiveSqlite archive = new TorrovelArchiveSqlite(connection);
            archive.createFromDump(TorrovelArchive.getEmptyTemplateDump());
            long loaded = archive.getArchiveRevision();
            JSONObject attributes = new JSONObject();
            attributes.put("name", "Second");
            archive.createBranch(BRANCH, attributes);
            archive.createResource(RESOURCE, BRANCH, attributes, "resource data");
            archive.createComment(COMMENT, RESOURCE, BRANCH, "", "comment text");

            // one revision per change
            long revision = archive.getArchiveRevision();
            // After three writes the revision equals the value read right after loading plus 3,
            // and the TOC's Info section must report that same number.
            assertEquals(loaded + 3, revision);
            assertEquals(revision, ((JSONObject) archive.getToc("All").get("Info")).get("ArchiveRevision"));

            JSONObject dump = archive.dump("All");
            assertEquals(revision, ((JSONObject) dump.get("Info")).get("ArchiveRevision"));
            // find returns an empty object when no row matches, so a missing branch fails this
            // assertEquals against null instead of throwing a NullPointerException.
            assertEquals(BRANCH, find((JSONArray) dump.get("Branch"), "branchID", BRANCH).get("branchID"));
            JSONObject resource = find((JSONArray) dump.get("Resources"), "ID", RESOURCE);
            assertEquals("resource data", resource.get("data"));
            assertEquals("Second", ((JSONObject) resource.get("ATTRIBUTES")).get("name"));
            assertEquals("comment text", find((JSONArray) dump.get("Comments"), "ID", COMMENT).get("data"));
        }
    }

    @Test
    void missingRowsReadAsEmpty(@TempDir Path dir) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("project.bmpr"))) {
            TorrovelArchiveSqlite archive = new TorrovelArchiveSqlite(connection);
            archive.createFromDump(TorrovelArchive.getEmptyTemplateDump());
            // Asking for an ID that is not stored gives an object without the requested key, not
            // null and not an exception.
            assertNull(archive.getThumbnail(COMMENT).get("ID"));
            assertNull(archive.getResourceData(RESOURCE, "Master").get("data"));
            assertNull(archive.getResourceAttributes(RESOURCE, "Master").get("attributes"));
            // the template's own rows
            assertNotNull(archive.getThumbnail(TEMPLATE_THUMBNAIL).get("ATTRIBUTES"));
            assertNotNull(archive.getResourceData(TEMPLATE_RESOURCE, "Master").get("data"));
            assertNotNull(archive.getResourceAttributes(TEMPLATE_RESOURCE, "Master").get("attributes"));
        }
    }

    @Test
    void commentTimestampIsAStringBesideTheSettersList() throws Exception {
        JSONObject attributes = new JSONObject();
        // The update holds setTimestamp "5" beside a setTimestamps list naming alice, with alice
        // and bob as the further arguments. The assertion is that timestamp ends up as the string
        // "5".
        TorrovelArchive.smartAttributesUpdate(attributes,
                (JSONObject) JSONValue.parse("{\"setTimestamp\":\"5\",\"setTimestamps\":[\"alice\"]}"), "alice", "bob");
        assertEquals("5", attributes.get("timestamp"));
    }

    /**
     * Linear search for the first object in the list whose key equals value. value.equals is
     * called on each object, so value must not be null.
     */
    private static JSONObject find(JSONArray list, String key, String value) {
        for (Object o : list) {
            if (value.equals(((JSONObject) o).get(key))) {
                return (JSONObject) o;
            }
        }
        return new JSONObject();
    }
}
