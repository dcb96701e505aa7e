package maintenance;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

import app.core.XmlNode;
import app.core.XmlNodeList;
import app.job.MaintenanceJob;
import app.menu.DisplayConfig;
import app.util.StringUtils;
import app.xml.XmlUtils;

/**
 * Schedules the maintenance jobs of the company collection (its &lt;maintenance&gt; node), which the
 * launcher collects when the app starts. The settings of each job are the attributes of its
 * &lt;action&gt; node: reschedule, show-errors, serialize, refresh and interval (milliseconds
 * between runs, which a job that reschedules itself waits).
 */
public final class MaintenanceScheduler
{
	private MaintenanceScheduler()
	{
	}

	public static String schedule(MaintenanceJob job)
	{
		final XmlNode action = findAction(job.collectionName, job.jobName);
		final boolean serialize = StringUtils.toBoolean(XmlUtils.getAttribute(action, "serialize"), false);
		final boolean refresh = StringUtils.toBoolean(XmlUtils.getAttribute(action, "refresh"), false);
		final String interval = XmlUtils.getAttribute(action, "interval");
		final long timeout = TextUtils.isEmpty(interval) ? 0L : Long.parseLong(interval.trim());
		// A job without an interval runs once: rescheduled with no wait it would run without end
		final boolean reschedule = job.reschedule && timeout > 0L;
		return MaintenanceJob.scheduleMaintenance(new DisplayConfig(job.jobName, job.collectionName,
				reschedule, job.showErrors, serialize, refresh, timeout));
	}

	private static XmlNode findAction(String collectionName, String jobName)
	{
		final IXoneApp appData = xoneApp.getAppData();
		if (appData == null || TextUtils.isEmpty(collectionName))
			return null;
		final IXoneCollection collection = appData.GetCollection(collectionName);
		final XmlNode properties = collection == null ? null : collection.getProperties();
		final XmlNode maintenance = properties == null ? null : properties.selectNode("maintenance");
		if (maintenance == null)
			return null;
		final XmlNodeList actions = maintenance.getChildNodes();
		for (int i = 0; i < actions.count(); i++)
		{
			final XmlNode action = actions.get(i);
			if (TextUtils.equals("action", action.getName()) && TextUtils.equals(jobName, XmlUtils.getAttribute(action, "name")))
				return action;
		}
		return null;
	}
}
