package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.EBrowserView;

/**
 * Stand-in for the host engine's plug-in base class: it keeps the context and the browser view
 * and hands callback scripts to the view.
 */
public abstract class EUExBase {

	public Context mContext;
	public EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	public void onCallback(String script) {
		mBrwView.loadUrl(script);
	}
}
