/*
 * A checked IOException subtype, so callers that catch IOException also catch it.
 */
package com.cylara.mobiaudit.sync;

import java.io.IOException;


/**
 * An attachment to upload has no content.
 */
public class EmptyFileException extends IOException {

    public EmptyFileException(String message) {
        super(message);
    }
}
