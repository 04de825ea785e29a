/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.Part, a platform-internal API
 * that no package serves. The parts only describe their content; httpmime (MultipartEntityBuilder)
 * does the multipart encoding.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * One named part of a multipart/form-data body.
 */
public abstract class Part {

    /** Adds this part to the body being built. */
    abstract void addTo(MultipartEntityBuilder builder);
}
