/*
 * Stateless singleton; each report writes one info line made of "report:" and the code, so code
 * 3018 logs "report:3018".
 */
package cn.jiguang.commons.location;

import cn.jiguang.log.Logger;

/**
 * Takes the status codes of the location requests; they are logged under the tag StatsReporter.
 */
final class StatsReporter {
    private static final StatsReporter INSTANCE = new StatsReporter();

    static StatsReporter getInstance() {
        return INSTANCE;
    }

    void report(int code) {
        Logger.info("StatsReporter", "report:" + code);
    }
}
