/*
 * Base for workers that act on one chat message, which subclasses and callers can read.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;

public abstract class BaseWorker extends Worker {
	protected ChatMsg msg;

	public BaseWorker(ChatMsg msg) {
		this.msg = msg;
	}

	public ChatMsg getChatMsg() {
		return msg;
	}
}
