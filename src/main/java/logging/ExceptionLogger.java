/*
 * The static method appends the throwable's toString to the caller's builder and logs the result
 * as an error; the instance method only forwards to it.
 */
package logging;

import cn.jiguang.log.Logger;

// Logs a message followed by the exception, as an error.
public class ExceptionLogger {

	public static void logException(Throwable e, StringBuilder msg, String tag) {
		// append changes the caller's builder, so reusing it repeats the earlier text.
		Logger.error(tag, msg.append(e).toString());
	}

	public void error(Throwable e, StringBuilder msg, String tag) {
		logException(e, msg, tag);
	}
}
