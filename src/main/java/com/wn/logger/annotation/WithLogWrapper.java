package com.wn.logger.annotation;

/**
 * Marks an interface that has a log wrapper, a class that logs every call before it hands it on.
 */
public @interface WithLogWrapper {
}
