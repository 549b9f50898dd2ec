package org.sytavik.wbpalmstar.widgetone.dataservice;

/**
 * Stand-in for the host engine's description of the running app; the plug-in reads its app id.
 */
public class WWidgetData {

	public String m_appId;
	public String m_appkey;
}
