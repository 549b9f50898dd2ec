package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host engine's web view. Instead of running a callback script in a page it
 * prints the script as one line and keeps it for a caller to read.
 */
public class EBrowserView {

	private final Context context;
	private final List<String> scripts = new ArrayList<String>();

	public EBrowserView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void loadUrl(String script) {
		System.out.println(script);
		synchronized (scripts) {
			scripts.add(script);
		}
	}

	/** The scripts run so far, oldest first. */
	public List<String> getScripts() {
		synchronized (scripts) {
			return new ArrayList<String>(scripts);
		}
	}
}
