package org.sytavik.wbpalmstar.plugin.uexim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Plays the engine's part under Robolectric: gives EUExUtil the application, binds ChatService
 * for the plug-in, creates EUExIM with a browser view, calls its methods and reads the callback
 * scripts back. Waiting idles the main looper, where broadcasts and the service connection run.
 */
public class ImHost {

	public final Application app;
	public final EBrowserView view;
	public final EUExIM im;
	private final Set<Integer> read = new HashSet<Integer>();

	public ImHost() {
		app = RuntimeEnvironment.getApplication();
		EUExUtil.init(app);
		ChatService service = Robolectric.buildService(ChatService.class).create().get();
		Intent intent = new Intent(app, ChatService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				service.onBind(intent));
		view = new EBrowserView(app);
		im = new EUExIM(app, view);
	}

	/** Calls a uexIM method the way the engine does: one JSON string argument. */
	public Object call(String method, String json) throws Exception {
		return EUExIM.class.getMethod(method, String[].class).invoke(im, (Object) new String[] { json });
	}

	/** Lets the main looper run for the given time. Robolectric hands a receiver that is also the
	 * final receiver of its own ordered broadcast a finished result the second time, and says so;
	 * the broadcast has been handled by then. */
	public void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (IllegalStateException e) {
				if (!"Broadcast already finished".equals(e.getMessage())) {
					throw e;
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Waits for the first callback of that name not read yet and returns its payload; fails after
	 * 20 seconds.
	 */
	public JSONObject await(String name) throws Exception {
		return await(name, 20000);
	}

	/** The same, failing after the given time. */
	public JSONObject await(String name, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			List<String> scripts = view.getScripts();
			for (int i = 0; i < scripts.size(); i++) {
				if (!read.contains(i) && scripts.get(i).startsWith("javascript:if(" + name + ")")) {
					read.add(i);
					return payload(scripts.get(i));
				}
			}
			idle(20);
		}
		throw new AssertionError("no callback " + name + " in " + view.getScripts());
	}

	/**
	 * Whether a callback of that name not read yet comes within 5 seconds (a second spelling is
	 * fired just after the first, maybe on another thread).
	 */
	public boolean saw(String name) throws Exception {
		try {
			await(name, 5000);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The argument of "javascript:if(f){f(ARG);}" as an object, whether passed as text or not. */
	static JSONObject payload(String script) throws Exception {
		String arg = script.substring(script.indexOf("){") + 2);
		arg = arg.substring(arg.indexOf('(') + 1, arg.length() - 3);
		Object value = new JSONTokener(arg).nextValue();
		return value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value);
	}
}
