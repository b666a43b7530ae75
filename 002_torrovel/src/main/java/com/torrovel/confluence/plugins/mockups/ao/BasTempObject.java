/*
 * Active Objects entity for a temporary uploaded file: a token, a lookup key, a filename, a MIME
 * type and the content as unlimited-length base64 text.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

/**
 * Only key, which deleteTempObject in BasService looks up, is indexed; token is not.
 */
@Indexes({
    @Index(name = "tempFileByKey", methodNames = {"getKey"})
})
@Preload
public interface BasTempObject extends Entity
{
    String getToken();
    void setToken(String token);

    String getKey();
    void setKey(String key);

    String getFilename();
    void setFilename(String filename);

    String getMimeType();
    void setMimeType(String mimeType);

    // Content stays base64 encoded, so every 3 raw bytes take 4 characters, making the column
    // about a third larger than the file.
    @StringLength(StringLength.UNLIMITED)
    String getBase64Data();

    void setBase64Data(String data);
}
