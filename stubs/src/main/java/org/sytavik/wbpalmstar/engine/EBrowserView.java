package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Stand-in for the host engine's web view. Instead of running a callback script in a page it
 * prints the script as one line and keeps it for a caller to read.
 */
public class EBrowserView {

	private final Context context;
	private final List<String> scripts = new ArrayList<String>();
	private final WWidgetData widget = new WWidgetData();

	public EBrowserView(Context context) {
		this.context = context;
		widget.m_appId = context.getPackageName();
	}

	/** The app the page belongs to. */
	public WWidgetData getCurrentWidget() {
		return widget;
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
