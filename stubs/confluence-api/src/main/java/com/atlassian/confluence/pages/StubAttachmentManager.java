// Stand-in for the host's AttachmentManager service: each version is a file home/attachments/<pageId>/<name>/<version>
// with a <version>.properties file beside it (id, media type, dates, users). The latest version keeps the
// attachment's id; a version that gets replaced is given a new id, so ids stay unique.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.persistence.dao.compatibility.FindUserHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Stores every version as a plain file with a properties file beside it under the home folder,
 * where the host keeps attachment details in its database; a loaded attachment's container comes
 * from the page manager, or is a bare content object when that manager lacks the page.
 */
public class StubAttachmentManager implements AttachmentManager {
    private static final String DOWNLOAD = "/download/attachments/";
    private final File root;
    private final PageManager pages;

    public StubAttachmentManager(File home, PageManager pages) {
        this.root = new File(home, "attachments");
        this.pages = pages;
        if (pages instanceof StubPageManager) {
            ((StubPageManager) pages).attachmentManager = this;
        }
    }

    @Override
    public synchronized Attachment getAttachment(ContentEntityObject content, String fileName) {
        return content == null ? null : load(content, content.getId(), fileName, latestVersion(dir(content.getId(), fileName)));
    }

    /** A version of 0 or less means the latest. */
    @Override
    public synchronized Attachment getAttachment(ContentEntityObject content, String fileName, int version) {
        if (version <= 0) {
            return getAttachment(content, fileName);
        }
        return content == null ? null : load(content, content.getId(), fileName, version);
    }

    @Override
    public synchronized Attachment getAttachment(long id) {
        // Where the host looks the id up in its database, this reads properties files folder by
        // folder until one holds the id, so each call costs more as versions pile up.
        for (File pageDir : list(root)) {
            for (File dir : list(pageDir)) {
                for (File f : list(dir)) {
                    if (f.getName().endsWith(".properties") && Long.toString(id).equals(read(f).getProperty("id"))) {
                        int version = Integer.parseInt(f.getName().substring(0, f.getName().indexOf('.')));
                        return load(null, Long.parseLong(pageDir.getName()), decode(dir.getName()), version);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public synchronized List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        List<Attachment> result = new ArrayList<>();
        if (content != null) {
            for (File dir : list(new File(root, Long.toString(content.getId())))) {
                Attachment a = load(content, content.getId(), decode(dir.getName()), latestVersion(dir));
                if (a != null) {
                    result.add(a);
                }
            }
        }
        return result;
    }

    /** Takes an absolute URL or a path, with or without the context path; "?version=N" picks a version. */
    @Override
    public synchronized Optional<Attachment> findAttachmentForDownloadPath(String urlOrPath) {
        try {
            String path = urlOrPath;
            String query = "";
            int q = path.indexOf('?');
            if (q >= 0) {
                query = path.substring(q + 1);
                path = path.substring(0, q);
            }
            int i = path.indexOf(DOWNLOAD);
            if (i < 0) {
                return Optional.empty();
            }
            String[] parts = path.substring(i + DOWNLOAD.length()).split("/");
            if (parts.length != 2) {
                return Optional.empty();
            }
            int version = 0;
            for (String param : query.split("&")) {
                if (param.startsWith("version=")) {
                    version = Integer.parseInt(param.substring(8));
                }
            }
            ContentEntityObject page = container(Long.parseLong(parts[0]));
            return Optional.ofNullable(getAttachment(page, decode(parts[1]), version));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public synchronized InputStream getAttachmentData(Attachment attachment) {
        File dir = dir(attachment.getContainer().getId(), attachment.getFileName());
        int version = attachment.getVersion() > 0 ? attachment.getVersion() : latestVersion(dir);
        try {
            return new FileInputStream(new File(dir, Integer.toString(version)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        ContentEntityObject container = attachment.getContainer();
        if (container == null && previousVersion != null) {
            container = previousVersion.getContainer();
        }
        if (container == null) {
            throw new IOException("The attachment " + attachment.getFileName() + " belongs to no content");
        }
        File dir = dir(container.getId(), attachment.getFileName());
        dir.mkdirs();
        int last = latestVersion(dir);
        File file = new File(dir, Integer.toString(last + 1));
        Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        long now = System.currentTimeMillis();
        long id;
        String created = Long.toString(now);
        if (last > 0) {
            File lastMeta = meta(dir, last);
            Properties old = read(lastMeta);
            id = Long.parseLong(old.getProperty("id"));
            created = old.getProperty("created");
            old.setProperty("id", Long.toString(nextId()));
            write(old, lastMeta);
        } else {
            id = nextId();
        }
        Properties p = new Properties();
        p.setProperty("id", Long.toString(id));
        p.setProperty("mediaType", attachment.getMediaType() == null ? "application/octet-stream" : attachment.getMediaType());
        p.setProperty("created", created);
        p.setProperty("modified", Long.toString(now));
        if (attachment.getCreator() != null) {
            p.setProperty("creator", attachment.getCreator().getName());
        }
        if (attachment.getLastModifier() != null) {
            p.setProperty("lastModifier", attachment.getLastModifier().getName());
        }
        write(p, meta(dir, last + 1));
        attachment.setContainer(container);
        fill(attachment, id, last + 1, file.length(), p);
    }

    @Override
    public synchronized void removeAttachmentFromServer(Attachment attachment) {
        File dir = dir(attachment.getContainer().getId(), attachment.getFileName());
        for (File f : list(dir)) {
            f.delete();
        }
        dir.delete();
    }

    private Attachment load(ContentEntityObject content, long pageId, String fileName, int version) {
        File dir = dir(pageId, fileName);
        File meta = meta(dir, version);
        if (version <= 0 || !meta.isFile()) {
            return null;
        }
        Properties p = read(meta);
        Attachment a = new Attachment();
        a.setFileName(fileName);
        a.setMediaType(p.getProperty("mediaType"));
        a.setContainer(content != null ? content : container(pageId));
        a.setCreator(user(p.getProperty("creator")));
        a.setLastModifier(user(p.getProperty("lastModifier")));
        fill(a, Long.parseLong(p.getProperty("id")), version, new File(dir, Integer.toString(version)).length(), p);
        return a;
    }

    private static void fill(Attachment a, long id, int version, long size, Properties p) {
        a.setId(id);
        a.setVersion(version);
        a.setFileSize(size);
        a.setCreationDate(new Date(Long.parseLong(p.getProperty("created"))));
        a.setLastModificationDate(new Date(Long.parseLong(p.getProperty("modified"))));
    }

    private static ConfluenceUser user(String name) {
        return name == null ? null : FindUserHelper.getUserByUsername(name);
    }

    /** The page from the page manager, or a bare content object with that id (e.g. for a draft). */
    private ContentEntityObject container(long pageId) {
        ContentEntityObject c = pages.getById(pageId);
        if (c == null) {
            c = new ContentEntityObject();
            c.setId(pageId);
        }
        return c;
    }

    private long nextId() {
        File f = new File(root, "next-id.properties");
        Properties p = f.isFile() ? read(f) : new Properties();
        long id = Long.parseLong(p.getProperty("next", "1"));
        p.setProperty("next", Long.toString(id + 1));
        root.mkdirs();
        write(p, f);
        return id;
    }

    private File dir(long pageId, String fileName) {
        return new File(new File(root, Long.toString(pageId)), Attachment.encode(fileName));
    }

    private static File meta(File dir, int version) {
        return new File(dir, version + ".properties");
    }

    private static int latestVersion(File dir) {
        int v = 0;
        for (File f : list(dir)) {
            if (f.getName().matches("\\d+")) {
                v = Math.max(v, Integer.parseInt(f.getName()));
            }
        }
        return v;
    }

    private static List<File> list(File dir) {
        File[] files = dir.listFiles(f -> !f.getName().startsWith("next-id"));
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Properties read(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static void write(Properties p, File f) {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
