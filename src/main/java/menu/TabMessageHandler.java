/*
 * Routes messages for a MenuTabLayout according to arg1, with WeakHandler passing the referent in
 * as ref. 302 and 303 step the tab selection back or forward. 300 is repackaged as a new message
 * to the settings handler, with what set to 300 and the collection name, mode and mask copied
 * across. An exception goes to the layout's context if that context is a mainEntry, and is printed
 * otherwise.
 */
package menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import app.error.WeakHandler;

public final class TabMessageHandler extends WeakHandler {

	public TabMessageHandler(MenuTabLayout value) {
		super(value);
	}

	@Override
	public void dispatchMessage(Object ref, Message msg) {
		// ref is the MenuTabLayout given to the constructor.
		handleTabMessage((MenuTabLayout)ref, msg);
	}

	public void handleTabMessage(MenuTabLayout menuTabLayout, Message msg) {
		try {
			// Any other arg1 value is ignored.
			switch (msg.arg1) {
				case 302:
					menuTabLayout.selectPrevious();
				break;
				case 303:
					menuTabLayout.selectNext();
				break;
				case 300: {
					final mainEntry settings = xoneApp.getApp().getSettings();
					// Without settings the collection request is dropped.
					if (null != settings) {
						final Handler handler = settings.getHandler();
						// A new message is built rather than reusing msg; the code moves from arg1
						// to what for the settings handler.
						final Message message = handler.obtainMessage();
						final Bundle bundle = new Bundle();
						final String collection = msg.getData().getString("collname");
						message.what = 300;
						bundle.putString("collname", collection);
						bundle.putInt("mode", msg.getData().getInt("mode"));
						bundle.putInt("mask", msg.getData().getInt("mask"));
						message.setData(bundle);
						handler.sendMessage(message);
					}
				} break;
			}
		} catch (Exception exception) {
			final Context context = menuTabLayout.getContext();
			if (context instanceof mainEntry) {
				((mainEntry)context).handleError(exception);
			} else {
				exception.printStackTrace();
			}
		}
	}
}
