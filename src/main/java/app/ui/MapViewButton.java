/*
 * Button that, on click, gathers the records of one content collection of its data object and
 * starts a full-screen map activity with them. openMapView reads the content name and map settings
 * from the property and loads every record. It builds three parallel lists (addresses,
 * coordinates, descriptions), indexed by record position, then clears the collection and hands the
 * lists over through an Intent. createView sets id, gravity, background and the click listener,
 * and marks the view as created.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.support.FullScreenGoogleMapActivity;

import app.util.IntentUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.AppContext;
import app.page.PageSource;

/** Button que abre el contents asociado en un mapview propietario para mostrar los elementos en el mapa. */
public final class MapViewButton extends XOneButton implements View.OnClickListener
{
	/**
	 * False while the base createView runs and true once the click listener is set; isCreated
	 * reports this value.
	 */
	public boolean created;

	public MapViewButton (Context sContext)
	{ super (sContext); } // MapViewButton

	private Activity getActivity() { return (Activity) getContext(); }

	/**
	 * Returns the name attribute of the first prop node that selectNodes matches for the given
	 * key, or null when none matches; that name is the record field read later.
	 */
	public static String getPropNameAttr (XmlNode xprops, String sIProp)
	{
		XmlNodeList xlProp = xprops.selectNodes("prop", sIProp, "true", true);
		if (xlProp == null || xlProp.count() == 0) return null;
		return XmlUtils.getAttribute(xlProp.get(0), "name");
	}

	/**
	 * Returns null when either the data object or the property name is null.
	 */
	public static String getContentsAttr (IXoneObject dto, String sProp)
	{
		String sContentsName = null;
		if (dto != null && sProp != null)
		{
			sContentsName = dto.FieldPropertyValue(sProp, "contents");
		}
		return sContentsName;
	}

	/**
	 * Fails fast: a null data object, an empty contents attribute or a missing collection each
	 * throw before any list is built or any activity is started.
	 */
	public final void openMapView()
	{
		String sProp = getPropName();
		IXoneObject dto = getDataObject();
		if (dto == null) throw new NullPointerException ("dataObject == null");

		// contents="Objetivos"
		String sContentsName = getContentsAttr (dto, sProp);

		if (TextUtils.isEmpty(sContentsName))
		{
			throw new IllegalArgumentException("Error, contents attribute not defined for mapview.");
		}

		// Obtenemos los datos para entregarlos a mapviewactivity
		IXoneCollection contents = dto.Contents(sContentsName);
		if (contents == null)
		{
			throw new IllegalArgumentException("Error, contents node or collection missing for mapview.");
		}

		// Construimos las listas
		ArrayList alAddresses = new ArrayList ();
		ArrayList alCoords 	  = new ArrayList ();
		ArrayList alDescr	  = new ArrayList ();

		// <prop name='mapview-address' ipropiedad ='mapview-address' disabled='false'/>
		XmlNode xprops = contents.getProperties();


		String sAddress = getPropNameAttr (xprops,  "mapview-address");
		String sLat     = getPropNameAttr (xprops, "mapview-latitude");
		String sLong    = getPropNameAttr (xprops, "mapview-longitude");
		String sKey     = dto.FieldPropertyValue(sProp, "googlemaps-apikey");
		// A missing or unconvertible start-zoom value falls back to 16.
		int zoom        = ValueConverter.toIntOr(dto.FieldPropertyValue(sProp, "start-zoom"), 16);
		String sMarker  = dto.FieldPropertyValue(sProp, "marker-icon");

		// 1. Rellenamos los Addresses, pueden puede estar informadas las coordenadas (si el address no lo está, lo rellenamos con null)
		// del address
		XmlNodeList xlProps = xprops.selectNodes("prop", "mapview-description", "true", true);
		// Loads all records only when the collection is not already full, so that getCount covers
		// every record.
		if (!contents.getFull()) contents.LoadAll();

		for (int i=0; i < contents.getCount(); i++)
		{
			final IXoneObject field = contents.get(i);

			// no seguro que las concurrencias puedan cargar los fields asi es q recogemos via get
			// Cargamos coordenadas
			if (!TextUtils.isEmpty(sLat) && !TextUtils.isEmpty(sLong))
			{
				double lat  = field.GetDblVal(sLat);
				double lng  = field.GetDblVal(sLong);
				// A zero latitude or longitude counts as no coordinate, and null is stored so this
				// list stays aligned with the other two. For example, 40.5 and -3.7 become
				// "40.5##-3.7".
				if (lat == 0 || lng == 0)
				{
					alCoords.add(null);
				}
				else
				{
					alCoords.add(lat + "##" + lng);
				}
			}
			else
			{
				// Without both coordinate props, every record gets a null coordinate.
				alCoords.add(null);
			}

			alAddresses.add (field.GetRawStringField(sAddress));

			// obtenemos el texto de las distintas propiedades description
			StringBuilder sbDesc = new StringBuilder();
			for (int j = 0; j < xlProps.count(); j++)
			{
				// A newline is added only once the text is non-empty, so descriptions A and B with
				// id 7 give "A\nB##ID##7".
				if (!TextUtils.isEmpty(sbDesc)) sbDesc.append("\n");
				sbDesc.append(field.GetRawStringField(XmlUtils.getAttribute (xlProps.get(j), "name")));
			}

			// añadimos la description con el ID del objetivo de referencia por hack
			sbDesc.append("##ID##");
			sbDesc.append(field.GetRawStringField(contents.getIdFieldName()));

			alDescr.add(sbDesc.toString());

		}

		// liberamos memoria
		contents.Clear();

		// getActivity casts the view's context, so this view must be created with an Activity
		// context or the cast fails here.
		Activity activity = getActivity();

		final Intent intent = new Intent(activity, FullScreenGoogleMapActivity.class);

		// The API key and marker icon are put only when non-empty, while zoom is always sent.
		if (!TextUtils.isEmpty(sKey))
			intent.putExtra("googlemaps-apikey", sKey);

		intent.putExtra("start-zoom", zoom);

		if (!TextUtils.isEmpty(sMarker))
			intent.putExtra("marker-icon", sMarker);

		intent.putExtra("address", alAddresses);
		intent.putExtra("coords", alCoords);
		intent.putExtra("descriptions", alDescr);
		// Nombre de la propiedad y nombre del contents que habremos de modificar si se cambia alguna description.
		intent.putExtra("propname", sProp);
		intent.putExtra("contentname", contents.getName());
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	@Override
	public void Refresh(Context context, AppContext appctx, WebViewHost wv, IXoneObject dto,
							  PageSource page, Boolean isGrid,
							  PropertyNamed named,
							  int screenHeight, int screenWidth, int sX, int sY,
							  int sW, List lyricProps, int recordPosition, int numberOfRecords)
	{
		// Only delegates to the base refresh; no map data is gathered until a click.
		super.Refresh(context, appctx, wv, dto, page, isGrid, named, screenHeight, screenWidth,
				sX, sY, sW, lyricProps, recordPosition, numberOfRecords);

	}

	@Override
	public void createView(Context context, AppContext appctx, WebViewHost wv, IXoneObject dto,
						   PageSource page,
						   Boolean isGrid, Boolean isVertical, Boolean canExpand, Boolean rightToLeft,
						   PropertyNamed named, int screenHeight, int screenWidth,
						   int sampleWidth, int sampleHeight, int sX, List lyricProps, int numberOfRecords, int RecordNo)
	{
		//Asignamos Id
		setId (ViewIds.mapViewButton);
		setGravity (Gravity.CENTER);
		setBackgroundResourceId (Drawables.buttonBackground);

		//Creamos vista
		created = false;
		super.createView (context, appctx, wv, dto, page, isGrid, isVertical, canExpand, rightToLeft,
				named, screenHeight, screenWidth, sampleWidth, sampleHeight, sX, lyricProps, numberOfRecords, RecordNo);

		//Set del clicklistener
		setOnClickListener (this);
		created = true;
	}

	@Override
	public void onClick (View v)
	{
		// Any exception from openMapView, including its argument checks, is passed to reportError
		// instead of leaving the click handler.
		try { openMapView(); } catch (Exception ex) { reportError (ex); }
	}

	@Override
	public boolean isCreated()
	{
		return created;
	}
}
