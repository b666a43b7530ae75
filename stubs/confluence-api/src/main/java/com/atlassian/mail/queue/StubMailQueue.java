// Stand-in for the host's mail queue service: no SMTP here, each message is written to a new file in a folder.
package com.atlassian.mail.queue;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubMailQueue implements MailQueue {
    private final File dir;

    public StubMailQueue(File dir) {
        this.dir = dir;
    }

    @Override
    public synchronized void addItem(MailQueueItem item) {
        ConfluenceMailQueueItem mail = (ConfluenceMailQueueItem) item;
        String text = "To: " + mail.getTo() + "\nSubject: " + mail.getSubject() + "\nContent-Type: " + mail.getMimeType()
                + "\n\n" + mail.getBody();
        try {
            dir.mkdirs();
            File file = File.createTempFile("mail-" + System.currentTimeMillis() + "-", ".txt", dir);
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
