/*
 * Wraps an HTTP entity so that reading its content yields the gzip-decompressed bytes.
 */
package com.pririria.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipHttpEntity extends HttpEntityWrapper {
    public GzipHttpEntity(final HttpEntity entity) {
        super(entity);
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // Each call wraps a fresh GZIPInputStream around the wrapped entity's stream.
        return new GZIPInputStream(wrappedEntity.getContent());
    }

    @Override
    public long getContentLength() {
        // Reports -1, meaning unknown, because the compressed length says nothing about the
        // decompressed size.
        return -1;
    }
}
