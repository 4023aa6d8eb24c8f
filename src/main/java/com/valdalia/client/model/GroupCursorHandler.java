/*
 * Subclass of MsgCursorHandler whose init only defers to the parent's init.
 */
package com.valdalia.client.model;

public class GroupCursorHandler extends MsgCursorHandler {
	public GroupCursorHandler(IBaseActivity _activity) {
		super(_activity);
	}

	@Override
	public boolean init() {
		return super.init();
	}
}
