/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.FilePart, a platform-internal
 * API that no package serves; the encoding is left to httpmime.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A file part, sent as application/octet-stream under the file's name.
 */
public class FilePart extends Part {
    private final String name;
    private final File file;

    /**
     * @throws FileNotFoundException when the file does not exist or can not be read.
     */
    public FilePart(String name, File file) throws FileNotFoundException {
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file.getPath());
        }
        this.name = name;
        this.file = file;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addBinaryBody(name, file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
    }
}
