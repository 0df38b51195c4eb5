/*
 * Each static method forwards its arguments to ReflectionInvoker.invoke with the same two fixed
 * encoded strings, the name of the method to call (the same as its own), the expected return type
 * and a null argument, then casts the result. None of them holds any logic of its own.
 */
package org.jeecg.modules.drag.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DragTokenUtils {
	private static final Logger log = LoggerFactory.getLogger(DragTokenUtils.class);

	public static String a(HttpServletRequest request) {
		String value = (String) ReflectionInvoker.invoke("YTVlNmZhYzYzMGM5OTlhNjNhMDQ5MWQ1NjZkNjUyNjU=",
				"b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLm9KY2w=",
				"a", String.class, null,
				request);
		return value;
	}

	public static String getTokenByRequest() {
		String value = (String) ReflectionInvoker.invoke("YTVlNmZhYzYzMGM5OTlhNjNhMDQ5MWQ1NjZkNjUyNjU=",
				"b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLm9KY2w=",
				"getTokenByRequest", String.class, null, null);
		return value;
	}

	public static String b(HttpServletRequest request) {
		String value = (String) ReflectionInvoker.invoke("YTVlNmZhYzYzMGM5OTlhNjNhMDQ5MWQ1NjZkNjUyNjU=",
				"b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLm9KY2w=",
				"b", String.class, null,
				request);
		return value;
	}
	
	public static String c(HttpServletRequest request) {
		String value = (String) ReflectionInvoker.invoke("YTVlNmZhYzYzMGM5OTlhNjNhMDQ5MWQ1NjZkNjUyNjU=",
				"b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLm9KY2w=",
				"c", String.class, null,
				request);
		return value;
	}
	
	public static boolean a(HttpServletRequest req, Object data, DragRedisUtil redis) {
		Object v = ReflectionInvoker.invoke("YTVlNmZhYzYzMGM5OTlhNjNhMDQ5MWQ1NjZkNjUyNjU=",
				"b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLm9KY2w=",
				"a", boolean.class, null,
				req, data, redis);
		// A null result from invoke becomes false; any other result is unboxed as a boolean.
		return null == v ? false : (boolean)v;
	}
}
