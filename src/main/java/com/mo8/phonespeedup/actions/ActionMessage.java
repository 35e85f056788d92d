package com.mo8.phonespeedup.actions;

import android.os.Message;

/**
 * Factory for handler messages that sets what and obj in one call.
 */
public class ActionMessage {
	
	private ActionMessage(){
	}
	
	public static Message obtain(int what, Object obj)
	{
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
}
