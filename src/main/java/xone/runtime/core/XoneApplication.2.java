package xone.runtime.core;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import util.StringUtils;
import app.xml.XmlUtils;
import app.data.GpsConnectionData;
import app.data.RssConnectionData;
import app.data.DynamicConnectionData;
import app.data.HttpConnectionData;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import app.core.ScriptLocale;
import app.core.ScriptDispatcher;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.XmlNode;
import core.ResourceLoader;
import app.core.RuntimeObjectFactory;
import app.core.Refreshable;
import script.vbs.PropertyReference;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, 
																																						IRuntimeObject, ResourceLoader, 
																																						Refreshable, ScriptLocale, Parcelable 
{
	public XoneDataObject currentUser;
	public boolean connectionsLoaded;
	public int masterId;
	public int dbId;
	public boolean replicating;
	public String datemask;
	public int operIdLength;
	public int rowIdLength;
	public boolean pushExit;
	public final Vector valueStack;
	public final Map cachedCollections;
	public Context androidContext;
	public RuntimeObjectFactory runtimeObjectFactory;

	public void pushObject(Object o) {
		// Newest value goes to index 0, so the stack top is always element 0.
		valueStack.insertElementAt(o, 0);
		pushExit = true;
	}

	@Override
	public Object GetPropertyManager(String propName, Object arguments[]) {
		ScriptDispatcher dispatcher = new PropertyReference(propName, this, this);
		dispatcher.setArguments(arguments);
		return dispatcher;
	}

	@Override
	public MethodSignature GetTypeInfo(String name) {
		return runScriptInContext("XoneApplication", name);
	}

	@Override
	public Map GetVisualConditionsDescriptors() {
		return cachedCollections;
	}

	// Builds the connection data for the given node, or for the main connection when there is no node.
	public final XoneConnectionData createConnectionData(XmlNode conn_node) {
		String conn_name = null;
		if (conn_node != null)
			conn_name = XmlUtils.getAttribute(conn_node, "name");
		if (StringUtils.isNullOrEmpty(conn_name))
			conn_name = "##MAIN_CONNECTION##";

		XoneConnectionData conn_data = null;
		if (conn_node == null)
		{
			conn_data = new XoneDbConnectionData(androidContext, conn_name, this);
			// Always true here: with no node the name falls back to the main connection name.
			if (conn_name.compareTo("##MAIN_CONNECTION##") == 0) {
				conn_data.setOperIdLength(operIdLength);
				conn_data.setRowIdLength(rowIdLength);
				// Only fills the connection string when the new object has none.
				if (TextUtils.isEmpty(conn_data.getConnString())){
					conn_data.setConnString(getMainConnectionString());				
				}
			}
		} else {
			String conn_str = conn_node.getAttributeValue("connstring");
			Map csmap = ConnectionDefaults.parseConnString(conn_str);
			String sProvider = (String)csmap.get("provider");
			if (!TextUtils.isEmpty(sProvider))
			{
				if (sProvider.compareToIgnoreCase("jaltemex remote provider") == 0 ||
						sProvider.compareToIgnoreCase("xone remote provider") == 0)
				{
					String sProgId = (String)csmap.get("progid");
					if (sProgId == null)
						sProgId = "";
					// Lowercasing with Locale.US keeps the progid match independent of the device
					// locale, e.g. the Turkish dotted and dotless i.
					String sMeth = sProgId.toLowerCase(Locale.US);
					boolean bDynClass = false;
					switch(sMeth){
					case "cgsproxy.cproxy":
						conn_data = new HttpConnectionData(conn_name, this);
						break;
					case "cgscontent.provider":
						conn_data = new CXoneContentProviderConnection(androidContext, conn_name, this);
						break;
					case "cgscalendar.provider":
						conn_data = new DynamicConnectionData("com.pelvera.android.calendarlink.CalendarConnection", conn_name, this, androidContext);
						break;
					case "cgsrss.cproxy":
						conn_data = new RssConnectionData(androidContext, conn_name, this);
						break;
					case "cgssocketce.connectce":
						conn_data = new GpsConnectionData(androidContext, conn_name, this);
						break;
					// Any other progid, including a missing one, becomes a dynamic class
					// connection built from the progid in its original case.
					default:
						bDynClass = true;
						break;
					}
					if (bDynClass)
					{
						conn_data = new DynamicConnectionData(sProgId, conn_name, this, androidContext);	
						try
						{
							if (currentUser != null){
								conn_data.addExtendedProperty("xoneuser", currentUser.GetRawStringField("LOGIN"));
								conn_data.addExtendedProperty("xonepass",currentUser.GetRawStringField("PWD"));
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				// Reached with null only for providers other than the two remote ones, which fall
				// back to HTTP.
				if (conn_data == null)
					conn_data = new HttpConnectionData(conn_name, this);
			}
			// Skipped when the provider is empty, so those connections ignore the node's datemask
			// and field-name attributes.
			if (conn_data != null){
				String sDateMaskLoc = conn_node.getAttributeValue("datemask");
				if (!TextUtils.isEmpty(sDateMaskLoc))
					conn_data.setDatemask(sDateMaskLoc);
				sDateMaskLoc = conn_node.getAttributeValue("rowidfieldname");
				if (!TextUtils.isEmpty(sDateMaskLoc))
					conn_data.setRowIdFieldName(sDateMaskLoc);
				sDateMaskLoc = conn_node.getAttributeValue("sqlfieldname");
				if (!TextUtils.isEmpty(sDateMaskLoc))
					conn_data.setSqlFieldName(sDateMaskLoc);
			}
			// An empty provider yields a local database connection.
			if (conn_data == null)
				conn_data = new XoneDbConnectionData(androidContext, conn_name, this);
		}					
		conn_data.SetPlatform("android");
		conn_data.setNodeData(conn_node);
		// For the main connection the application datemask replaces any node datemask.
		if (conn_data.getName().equals("##MAIN_CONNECTION##")){
			conn_data.setIsReplicating(replicating);
			conn_data.setDatemask(datemask);
		}
		if (StringUtils.isNullOrEmpty(conn_data.getDatemask()))
			conn_data.setDatemask(datemask);
		if (conn_data.getName().equals("##MAIN_CONNECTION##")){
			// A positive master id forces replication on, overriding the flag set above.
			if (masterId > 0){
				conn_data.setMID(masterId);
				conn_data.setDBID(dbId);
				conn_data.setIsReplicating(true);
			}
		}
		return conn_data;
	}

}
