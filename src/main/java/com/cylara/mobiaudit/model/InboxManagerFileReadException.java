/*
 * Unchecked wrapper around a read failure; its message is taken from the cause's toString.
 */
package com.cylara.mobiaudit.model;

/**
 * data.txt (or its .tmp copy) could not be read.
 */
public class InboxManagerFileReadException extends RuntimeException {

  public InboxManagerFileReadException(Exception cause) {
    super(cause);
  }
}
