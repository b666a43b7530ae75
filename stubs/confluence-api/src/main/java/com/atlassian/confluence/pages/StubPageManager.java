// Stand-in for the host's PageManager service: pages in memory, saved bodies persisted as home/pages/<id>.xml.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.DefaultSaveContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds pages in a map and rewrites one XML file per page id on each save, keeping only the latest
 * title, body and version comment.
 */
public class StubPageManager implements PageManager {
    private final File dir;
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    volatile AttachmentManager attachmentManager;

    public StubPageManager(File home) {
        this.dir = new File(home, "pages");
    }

    public Page addPage(long id, String spaceKey, String title, String body) {
        Page page = restore(new Page(id, spaceKey, title, body));
        pages.put(id, page);
        return page;
    }

    /** Takes the body and version comment saved by an earlier run, if any, and links the page to the attachments. */
    public <T extends AbstractPage> T restore(T page) {
        page.pageManager = this;
        File file = file(page.getId());
        if (file.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.loadFromXML(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            page.setBodyAsString(p.getProperty("body"));
            page.setVersionComment(p.getProperty("versionComment"));
        }
        return page;
    }

    @Override
    public AbstractPage getById(long id) {
        return pages.get(id);
    }

    /**
     * Ignores previous and context, so no history version is made, unlike the host.
     */
    @Override
    public synchronized void saveContentEntity(AbstractPage current, AbstractPage previous, DefaultSaveContext context) {
        current.pageManager = this;
        if (current instanceof Page) {
            pages.put(current.getId(), current);
        }
        Properties p = new Properties();
        p.setProperty("title", String.valueOf(current.getTitle()));
        p.setProperty("body", current.getBodyAsString() == null ? "" : current.getBodyAsString());
        if (current.getVersionComment() != null) {
            p.setProperty("versionComment", current.getVersionComment());
        }
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file(current.getId()))) {
            p.storeToXML(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File file(long id) {
        return new File(dir, id + ".xml");
    }
}
