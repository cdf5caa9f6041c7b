/*
 * Formats throwables for log messages.
 */
package lorlatia.commons.utils

import org.apache.commons.lang3.exception.ExceptionUtils

class LogUtils {

    /**
     * The whole stack trace as printed by printStackTrace, causes included.
     */
    static String logStackTrace(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable)
    }
}
