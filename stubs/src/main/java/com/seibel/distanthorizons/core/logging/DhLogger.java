// Stand-in for Distant Horizons' logger: writes through slf4j.
package com.seibel.distanthorizons.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DhLogger {
    private final Logger logger;

    public DhLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
