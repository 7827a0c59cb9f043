/*
 * Holds one shared ExceptionLogger instance for the location package.
 */
package cn.jiguang.commons.location;

import logging.ExceptionLogger;

final class LogUtil {
    static final ExceptionLogger logger = new ExceptionLogger();
}
