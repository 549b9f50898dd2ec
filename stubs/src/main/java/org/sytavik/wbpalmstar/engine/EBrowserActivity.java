package org.sytavik.wbpalmstar.engine;

import android.app.Activity;

/**
 * Stand-in for the host engine's main activity: notifications open it; it shows nothing.
 */
public class EBrowserActivity extends Activity {
}
