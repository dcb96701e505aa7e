package messaging;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.ref.WeakReference;

import menu.MenuTabLayout;

/**
 * Handler of the launcher, on the main thread. It holds the activity weakly, so a message that
 * arrives after the activity is gone is dropped. Messages are routed by what:
 * 4 opens the entry point, 5 selects the menu tab in arg2, 300 opens the collection of the bundle
 * (collname, mode, mask), 701 shows an error (code, title, message), 704 is the login notice
 * (arg2 1 after an inactivity timeout), 2016 reloads the main screen, 2022 (an NFC result) goes on
 * to the topmost edit or list screen, whose data object runs its node, and 2025 launches the app of
 * the bundle.
 */
public class MessageHandler extends Handler
{
	public final WeakReference<mainEntry> ownerRef;

	public MessageHandler(mainEntry owner)
	{
		super(Looper.getMainLooper());
		this.ownerRef = new WeakReference<>(owner);
	}

	@Override
	public void handleMessage(Message msg)
	{
		final mainEntry owner = ownerRef.get();
		if (owner == null || owner.isFinishing() || owner.isDestroyed())
			return;

		try
		{
			final Bundle data = msg.getData();
			switch (msg.what)
			{
				case 4:
					owner.openEntryPoint();
					break;

				case 5:
				{
					final ViewGroup content = (ViewGroup) owner.findViewById(ViewIds.contentLayout);
					if (content != null && content.getChildCount() > 0 && content.getChildAt(0) instanceof MenuTabLayout)
						((MenuTabLayout) content.getChildAt(0)).selectTab(msg.arg2, content.getMeasuredWidth());
					break;
				}

				case 300:
					owner.openCollection(data.getString("collname"), data.getInt("mode"), data.getInt("mask"));
					break;

				case 701:
					owner.handleErrors(data.getInt("code"), data.getString("title"), data.getString("message"));
					break;

				case 704:
				{
					// After an inactivity timeout the user logs on again. Otherwise the entry
					// screen was closed, so the launcher closes too, through the logoff.
					if (msg.arg2 == 1)
					{
						xoneApp.getInstance().userLogged = false;
						owner.startLogin();
					}
					else
						owner.closeScreen();
					break;
				}

				case 2016:
					reload(owner);
					break;

				case 2022:
				{
					final XoneBaseActivity editView = xoneApp.getInstance().getLastEditView();
					if (editView != null)
						editView.handler.sendMessage(Message.obtain(msg));
					break;
				}

				case 2025:
					owner.launchTarget(
							data.getString("appname"),
							data.getBoolean("executeOnRecovery"),
							data.getBoolean("executeOnMessage"),
							data.getParcelable("nfcTag"),
							data.getBundle("intentBundle"),
							data.getParcelable("shareIntent"));
					break;
			}
		}
		catch (Exception e)
		{
			owner.logError(e);
		}
	}

	/**
	 * Shows the main screen again: the entry point, or the menus when there is none. An app that
	 * needs a logon (autologon or a login collection) and has no user logged closes instead.
	 */
	public static void reload(mainEntry owner)
	{
		final xoneApp app = xoneApp.getInstance();
		final IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
		{
			owner.setBackEnabled(true);
			return;
		}

		final boolean needsLogon = app.isAutoLogon()
				|| !TextUtils.isEmpty(appData.getLoginCollectionName(appData.GetCurrentVisualConditions()));
		if (needsLogon && !app.userLogged)
		{
			owner.setBackEnabled(true);
			return;
		}

		if (owner.hasEntryPoint())
			owner.notifyEntryStart();
		else
			owner.loadDefaultView();
	}
}
