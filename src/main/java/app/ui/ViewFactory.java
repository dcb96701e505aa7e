/*
 * Maps a data object property to an Android view. createFieldView is the entry point: it binds the
 * property's events, then takes one of two routes. With a classid (a package:class pair or an
 * installed plugin alias) it resolves the view through createViewByClass; otherwise it switches on
 * the property type and, for several types, on viewmode and other attributes through the
 * create*View helpers. Plugins are discovered from the xone_views meta-data of installed
 * applications. Factory objects built for plugins are kept in the static pluginCache under a
 * package:class key and reused for later views.
 */
package app.ui;

import gridpage.ContentPager;

import app.slider.RangeSliderView;
import app.slider.SeekArcView;
import app.slider.StarRatingView;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import com.android.xone.controls.views.XOneProgressBar;
import com.android.xone.controls.views.XOneSlider;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.views.ChipsView;
import com.pelvera.android.framework.views.XOneAttachment;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.framework.views.XOneCheckBox;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.views.XOneDataObjectView;
import com.pelvera.android.framework.views.XOneDateTime;
import com.pelvera.android.framework.views.XOneDrawing;
import com.pelvera.android.framework.views.XOneDrawingV2;
import com.pelvera.android.framework.views.XOneEditInline;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.views.XOneGridView;
import com.pelvera.android.framework.views.XOneImageView;
import com.pelvera.android.framework.views.XOneImageViewZoom;
import com.pelvera.android.framework.views.XOneSignView;
import com.pelvera.android.framework.views.XOneVideo;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.android.framework.views.pdf.XOnePdfView;
import com.pelvera.android.framework.views.pdf2.XOnePdfView2;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.script.events.EventBinder;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.util.BundleUtils;
import app.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import exceptions.PluginException;

import app.core.IXoneViewFactory;
import app.core.IXoneViewFactoryV2;

import app.error.Reflect;
import app.http2.ViewPluginInfo;
import app.plugin.PluginLoader;

/** View factory. */
public abstract class ViewFactory
{
	// Caché de plugins por clave paquete:clase
	public static final Map<String,Object> pluginCache = new HashMap<String,Object>();


	/**
	 * Scans every installed application's meta-data for an xone_views string of comma-separated
	 * alias:class entries. For example, "a:p.A,b:p.B" yields two entries tagged with that app's
	 * package name. Entries that do not split into exactly two parts are skipped, and the list is
	 * rebuilt on every call.
	 */
	public static ArrayList<ViewPluginInfo> listPlugins (Context context)
	{
		Context srcContext = context.getApplicationContext();

		final PackageManager pm = srcContext.getPackageManager();

		final List<ApplicationInfo> lai = pm.getInstalledApplications (PackageManager.GET_META_DATA);
		final ArrayList<ViewPluginInfo> alPlugins =  new ArrayList<ViewPluginInfo> ();

		for (final ApplicationInfo ai : lai)
		{
			if (ai == null || ai.metaData == null)
			{
				continue;
			}

			String sPlugins = BundleUtils.getStringOrDefault(ai.metaData, "xone_views", "");

			if (TextUtils.isEmpty(sPlugins))
			{
				continue;
			}

			String [] plugins = sPlugins.split(",");

			for (String plugin : plugins)
			{
				String [] s = plugin.split(":");

				if (s.length == 2)
				{
					String sAlias = s[0];
					String sClassName = s[1];

					// An alias already seen in any earlier entry, from this or another
					// application, aborts the whole scan with a SecurityException.
					for (ViewPluginInfo dupInfo : alPlugins)
					{
						if (dupInfo.getAlias().compareTo(sAlias) == 0)
						{
							throw new SecurityException("Error, multiple custom views define the same alias " + sAlias);
						}
					}

					alPlugins.add (new ViewPluginInfo(ai.packageName, sAlias, sClassName));
				}
			}
		}

		return alPlugins;
	} // listPlugins

	/**
	 * Runs a linear search over a fresh listPlugins scan, so each call queries the package manager
	 * again. Returns null when no alias matches exactly; the comparison is case-sensitive.
	 */
	public static ViewPluginInfo findPluginByAlias (Context context, String sAlias)
	{
		Context srcContext = context.getApplicationContext();

		// An empty or null alias throws before any scan.
		if (TextUtils.isEmpty(sAlias))
		{
			throw new NullPointerException ("findPluginByAlias(): sAlias == null");
		}

		final ArrayList<ViewPluginInfo> viewPlugins = listPlugins(srcContext);

		for (ViewPluginInfo viewPlugin : viewPlugins)
		{
			if (viewPlugin.getAlias().compareTo(sAlias) == 0)
			{
				return viewPlugin;
			}
		}

		return null;
	} // findPluginByAlias

	/** Creates an IXoneContentView instance.
	 * @param context The context used to create the view.
	 * @param dto The data object that owns the view.
	 * @param propertyName The name of the property.
	 * @throws NullPointerException si context, sProp o dataObject son null */
	public static View createContentView  (Context context, IXoneObject dto, String propertyName)
	{
		View contentView = null;

		// Without viewmode, the version attribute picks the view, defaulting to v1. viewmode
		// values are matched case-sensitively, so an unlisted or differently cased value is logged
		// and falls back to the normal content view.
		String viewMode = dto.FieldPropertyValue(propertyName, "viewmode");
		if (TextUtils.isEmpty(viewMode))
		{
			String sVersion = StringUtils.defaultIfEmpty(dto.FieldPropertyValue(propertyName, "version"), "v1");

			if (TextUtils.equals(sVersion, "v2"))
			{
				contentView = new XOneContentRecyclerView (context);
			}
			else
			{
				contentView = new XOneContentNormalView (context);
			}
		}
		else
		{
			switch (viewMode)
			{
				case "mapview":
					// mapview-embedded defaults to false, so a map view is the button that opens
					// the full-screen map unless embedding is set.
					if (StringUtils.parseBoolean(dto.FieldPropertyValue(propertyName, "mapview-embedded"), false))
					{
						contentView =  new XoneMapsViewEmbed(context);
					}
					else
					{
						contentView =  new MapViewButton(context);
					}
					break;

				case "expanview":
				case "expandview":
					contentView =  new XOneContentExpandable(context);
					break;

				case "multilevelexpanview":
					contentView =  new XOneMultiLevelExpandView (context);
					break;

				case "wearable":
				case "recyclerview":
					contentView =  new XOneContentRecyclerView (context);
					break;

				case "openstreetmap":
					contentView =  new XOneOpenStreetMapView (context);
					break;

				case "maplibre":

					// maplibre, calendarview and arview are loaded by class name, so a build
					// without that class throws PluginException from instantiateByName.
					contentView =  instantiateByName(context, "com.pelvera.android.maplibre.XOneMapLibreView");

					break;

				case "picturemap":

					contentView =  new HotspotView(context);

					break;

				case "slideview":
					contentView =  new XOneContentSlider (context);
					break;

				case "gridview":
					// paging-enabled defaults to false, giving the plain grid.
					boolean bPaging = StringUtils.parseBoolean(dto.FieldPropertyValue(propertyName,"paging-enabled"),false);
					if (bPaging)
					{
						contentView =  new ContentPager(context);
					}
					else
					{
						contentView =  new XOneGridView(context);
					}
					break;

				case "chipsview":
					contentView =  new ChipsView (context);
					break;

				case "calendarview":
					contentView =  instantiateByName (context, "com.pelvera.android.calendarcontent.views.XoneContentCalendar");

					break;

				case "arview":
					contentView =  instantiateByName (context, "com.pelvera.android.framework.ar.XOneArView");
					break;

				default:
				{
					Utils.log ("XOneAndroidFramework", "Unknown viewmode attribute " + viewMode +
							" for content property " + propertyName +
							" in data object " + dto + ". We will instantiate a normal content");

					contentView =  new XOneContentNormalView (context);
					break;
				}
			}
		}

		return contentView;
	}

	public static View createDrawingView (Context context, IXoneObject dto, String propertyName)
	{
		View drawingView = null;
		String viewMode = dto.FieldPropertyValue(propertyName, "viewmode");
		String version = dto.FieldPropertyValue(propertyName, "version");

		// Either viewmode or version equal to v2, ignoring case, selects the V2 drawing; anything
		// else, including absent attributes, gives the original drawing.
		if ((!TextUtils.isEmpty(viewMode) && viewMode.compareToIgnoreCase("v2") == 0) ||
				(!TextUtils.isEmpty(version) && version.compareToIgnoreCase("v2") == 0))
		{
			drawingView = new XOneDrawingV2 (context);
		}
		else
		{
			drawingView = new XOneDrawing (context);
		}

		return drawingView;
	}

	public static View createEditView (Context context, IXoneObject dto, String propertyName)
	{
		// showinline defaults to false, in which case viewmode is never read and a DataFieldLayout
		// is returned.
		boolean bShowInline = StringUtils.parseBoolean(dto.FieldPropertyValue(propertyName, "showinline"),false);

		if (!bShowInline) return new DataFieldLayout(context);

		String viewMode = dto.FieldPropertyValue(propertyName, "viewmode");

		// viewmode is normalized before it is compared with spinner; any other inline value gives
		// the inline editor.
		if (TextUtils.equals(StringUtils.normalize(viewMode), "spinner"))
		{
			return new SpinnerView (context);
		}

		return new XOneEditInline (context);
	}

	/**
	 * Loads the class by name, finds its constructor taking a Context and invokes it with the
	 * given context. A missing class or constructor throws PluginException, and the result is cast
	 * to View, so the class must be a View.
	 */
	public static View instantiateByName(Context context, String sName)
	{
		final Class<?> cl;

		cl = Reflect.loadClass(sName);

		if (cl == null)
		{
			throw new PluginException(sName + " is not present on this framework build");
		}

		final Constructor<?> cons = Reflect.findConstructor(cl, Context.class);

		if (cons == null)
		{
			throw new PluginException("Cannot get appropiate constructor for " + sName);
		}

		return (View) Reflect.newInstanceChecked(cons, context);
	}

	public static View createEditTextView(Context context, IXoneObject dto, String propertyName)
	{
		View editTextView = null;
		String viewMode = dto.FieldPropertyValue(propertyName, "viewmode");

		if (TextUtils.isEmpty(viewMode))
		{
			editTextView = new XOneEditText(context);
		}
		else
		{
			// Lowercasing with Locale.US makes the match case-insensitive and independent of the
			// device locale; for example, "Rating-Bar" selects the star rating view.
			viewMode = viewMode.toLowerCase(Locale.US);

			switch (viewMode)
			{
				case "slider":
					editTextView = new XOneSlider (context);
					break;

				case "range-slider":
					editTextView = new RangeSliderView(context);
					break;

				case "rounded-slider":
					editTextView = new SeekArcView(context);
					break;

				case "progress-bar":
					// The boolean argument picks the shape: false for the plain bar here, true for
					// the circular bar below.
					editTextView = new XOneProgressBar(context, false);
					break;

				case "circular-progress-bar":
					editTextView = new XOneProgressBar(context, true);
					break;

				case "rating-bar":
					editTextView = new StarRatingView(context);
					break;

				default:
					Utils.log("XOneAndroidFramework", "Unknown viewmode attribute " + viewMode +
					". Defaulting to normal type=\"T\"");
					editTextView = new XOneEditText (context);
					break;
			}
		}

		return editTextView;
	}

	public static View createVideoView (Context context, IXoneObject dto, String propertyName)
	{
		View videoView = null;
		String viewMode = dto.FieldPropertyValue(propertyName, "viewmode");

		// Only camerapreview, in any letter case, selects the camera view; empty or other values
		// give the video player.
		if (TextUtils.isEmpty(viewMode) ||
			!viewMode.toLowerCase(Locale.US).equals("camerapreview"))
		{
			videoView = new XOneVideo (context);
		}
		else
		{
			videoView = new XOneCameraView (context);
		}

		return videoView;
	}

	/**
	 * Creación de la vista correspondiente a una propiedad de un objeto de datos dado.
	 * @param context Android context con el que crear la vista.
	 * @param dto El objeto del que proviene la propiedad.
	 * @param propertyName Nombre de la propiedad.
	 * @return Android view que representa a la propiedad en el objeto de datos.
	 * @throws NullPointerException si "dto" es nulo o el objeto de datos no es correcto. */
	public static View createFieldView (Context context, IXoneObject dto, String propertyName)
	{
		// Events are bound before any view is chosen, so they are bound even when view creation
		// later throws.
		EventBinder.bindEvents (xoneApp.getInstance(), dto, dto.getOwnerCollection(), "prop", propertyName);

		String type = dto.FieldPropertyValue(propertyName, "type");
		String classId = dto.FieldPropertyValue(propertyName, "classid");

		if (!StringUtils.isEmpty(classId))
		{
			String className;

			// classid puede venir como paquete:clase o como alias de un plugin instalado
			if (classId.contains(":"))
			{
				// Only the first two colon-separated parts are used, so "p.pkg:p.Cls" gives
				// package p.pkg and class p.Cls.
				String [] parts = classId.split(":");
				className = parts[0];
				classId = parts[1];
			}
			else
			{
				// If no installed plugin has this alias, className stays null and the alias itself
				// is passed on as the class id, so createViewByClass tries to load a class of that
				// name.
				ViewPluginInfo plugin = findPluginByAlias(xoneApp.getInstance(), classId);

				if (plugin != null)
				{
					className = plugin.getPackageName();
					classId = plugin.getClassName();
				}
				else
				{
					className = null;
				}
			}

			return createViewByClass(context,
					"",
					className, classId, dto,
					propertyName);
		}
		else
		{
			// A property without a type is logged and treated as T.
			if (StringUtils.isEmpty(type))
			{
				Utils.log("XOneAndroidFramework", "Warning, property " + propertyName + " of data object " +
						dto + " does not define a type. Defaulting to type=\"T\"");

				type = "T";
			}

			switch (type)
			{
				case "X":
				case "TN":
				case "TN2":
				case "TN3":
				case "TN4":
				case "TN5":
				case "TN6":
				case "N":
				case "N2":
				case "N3":
				case "N4":
				case "N5":
				case "N6":
				case "THTML":
				{
					// Linked properties, with both linkedto and linkedfield set, get the edit view
					// instead of a text editor.
					if (isLinked(dto, propertyName))
					{
						return createEditView (context, dto, propertyName);
					}

					return createEditTextView(context, dto, propertyName);
				}

				case "T":
				{
					// Order matters here: the time mask wins over linking, and linking wins over
					// the two pdf view modes.
					if (isTimeMask(dto, propertyName, type))
					{
						return new XOneDateTime (context);
					}
					else if (isLinked(dto, propertyName))
					{
						return createEditView (context, dto, propertyName);
					}
					else if (isPdfView(dto, propertyName))
					{
						return new XOnePdfView (context);
					}
					else if (isPdfView2(dto, propertyName))
					{
						return new XOnePdfView2 (context);
					}

					return createEditTextView (context, dto, propertyName);
				}

				case "B":
				case "BT":
					return new XOneButton (context);

				case "TL":
					return new DataTextView (context);

				case "AT":
					return new XOneAttachment (context);

				case "VD":
					return createVideoView (context, dto, propertyName);

				case "NC":
					return new XOneCheckBox (context);

				case "D":
				case "DT":
				case "TT":
					return new XOneDateTime (context);

				case "PH":
					return new ImagePickerView (context);

				case "IMG":

					// readonly defaults to true, so an IMG property is an image view unless
					// readonly is false, which gives the signature view. zoom, defaulting to
					// false, selects the zoomable image.
					if (StringUtils.parseBoolean(dto.FieldPropertyValue(propertyName, "readonly"), true))
					{
						if (StringUtils.parseBoolean(dto.FieldPropertyValue(propertyName, "zoom"), false))
						{
							return new XOneImageViewZoom(context);
						}
						else
						{
							return new XOneImageView (context);
						}
					}
					else
					{
						return new XOneSignView (context);
					}

				case "O":
					return new XOneDataObjectView(context);

				case "Z":
					return createContentView (context, dto, propertyName);

				case "WEB":
					return new XOneWebView (context);

				case "DR":
					return createDrawingView (context, dto, propertyName);

				default:
				{
					// Unlisted types are matched by prefix, so TN7 or N9 still get a text editor;
					// any other type throws UnsupportedOperationException.
					if (type.startsWith("T"))
					{
						return createEditTextView (context, dto, propertyName);
					}
					else if (type.startsWith("N"))
					{
						return createEditTextView (context, dto, propertyName);
					}
					else
					{
						throw new UnsupportedOperationException("Property type " + type + " not implemented");
					}
				}
			}
		}
	}

	/**
	 * Resolves a view from a class id. Known lowercase aliases recurse with a fixed package,
	 * factory class and display name; the recursive call passes a full class name that none of the
	 * alias cases match, so it reaches the default branch. One alias returns a camera view
	 * directly.
	 */
	public static View createViewByClass (Context context,
										   String viewName, String className, String classId,
										   IXoneObject dataObject, String propname)
	{
		final View view;

		switch (classId.toLowerCase(Locale.US))
		{
			case "ptvview":
				view = createViewByClass (context,
						"PtvView", "com.pelvera.android.ptvplugin",
						"com.pelvera.android.ptvplugin.PtvViewFactory",
						dataObject, propname);
				break;

			case "xonecharts":
				view = createViewByClass (context,
						"XOneCharts", "com.pelvera.android.xonecharts",
						"com.pelvera.android.chartfactory.XOneChartFactoryV4",
						dataObject, propname);
				break;

			case "mobbsignview":
				view = createViewByClass (context,
						"MobbSignView", "com.pelvera.mobbsign",
						Utils.MOBBSIGN_VIEW_CLASS,
						dataObject, propname);
				break;

			case "vaxtorocr":
				view = new XOneCameraView(context);
				break;

			default:
			{
				// Se carga el plugin
				if (!TextUtils.isEmpty(className))
				{
					// With a package name, the plugin loader is tried first. A loaded class that
					// is a view is instantiated directly, while factory classes are cached under
					// package:class and reused on later calls.
					PluginLoader pluginLoader = new PluginLoader (xoneApp.getInstance(), className, classId);

					if (pluginLoader.isLoaded())
					{
						final Class<?> classNameInstance = pluginLoader.getPluginClass();

						if (IXoneView.class.isAssignableFrom(classNameInstance))
						{
							// El viewPlugin crea directamente una instancia de IXoneView --> RETURN CON LA VISTA
							return pluginLoader.createView(context);
						}
						else if (IXoneViewFactory.class.isAssignableFrom(classNameInstance))
						{
							String compoundKey = className + ":" + classId;

							IXoneViewFactory factory = (IXoneViewFactory) pluginCache.get(compoundKey);
							if (factory == null)
							{
								factory = pluginLoader.createLegacyObject(context);
								pluginCache.put(compoundKey, factory);
							}
							return factory.createView(context, dataObject, propname);
						}
						else if (IXoneViewFactoryV2.class.isAssignableFrom(classNameInstance))
						{
							String compoundKey = className + ":" + classId;

							IXoneViewFactoryV2 factory = (IXoneViewFactoryV2) pluginCache.get(compoundKey);
							if (factory == null)
							{
								factory = pluginLoader.createSupportObject();
								pluginCache.put(compoundKey, factory);
							}
							// V2 factories also receive the data object's owner app.
							return factory.createView(context, dataObject.getOwnerApp(), dataObject, propname);
						}
					}
				}

				// Carga de otra clase en caso de no tener el plugin.
				final Class<?> cls = Reflect.loadClass(classId);
				if (cls == null)
				{
					// When viewName is set, which happens only on the known-alias path, the error
					// uses the localized plugin-not-found string; otherwise a plain message is
					// built.
					final String exceptionMessage =
							!TextUtils.isEmpty(viewName) ?
									xoneApp.getInstance().getString(StringIds.pluginClassNotFound, viewName) :
									"Cannot obtain class " + classId;

					throw new PluginException(exceptionMessage);
				}
				else
				{
					// Obtenemos la instancia de la clase
					if (IXoneView.class.isAssignableFrom(cls))
					{
						// IXoneView classes need a Context constructor, while the factories and
						// plain views below use the no-argument constructor.
						view = (View) Reflect.newInstanceWith(Reflect.findConstructor(cls,Context.class), context);

						if (view == null)
						{
							throw new NullPointerException ("Cannot obtain IXoneView instance of class " + classId);
						}
					}
					else if (IXoneViewFactory.class.isAssignableFrom(cls))
					{
						// className may be null here, which makes the key "null:" followed by the
						// class id; the factory is still reused for that key.
						final String compoundKey = className + ":" + classId;

						IXoneViewFactory factory = (IXoneViewFactory) pluginCache.get(compoundKey);
						if (factory == null)
						{
							factory = (IXoneViewFactory) Reflect.newInstanceWith(Reflect.findConstructor(cls));
							if (factory == null)
							{
								throw new NullPointerException ("Cannot obtain IXoneViewFactory instance of class " + classId);
							}
							pluginCache.put(compoundKey, factory);
						}
						view = factory.createView(context, dataObject, propname);
					}
					else if (IXoneViewFactoryV2.class.isAssignableFrom(cls))
					{
						final String compoundKey = className + ":" + classId;

						IXoneViewFactoryV2 factory = (IXoneViewFactoryV2) pluginCache.get(compoundKey);
						if (factory == null)
						{
							factory = (IXoneViewFactoryV2) Reflect.newInstanceWith(Reflect.findConstructor(cls));
							if (factory == null)
							{
								throw new NullPointerException("Cannot obtain IXoneViewFactoryV2 instance of class " + classId);
							}
							pluginCache.put(compoundKey, factory);
						}
						view = factory.createView(context, dataObject.getOwnerApp(), dataObject, propname);
					}
					else
					{
						// A class of none of the three kinds is instantiated without arguments and
						// cast to View.
						view = (View) Reflect.newInstanceWith(Reflect.findConstructor(cls));

						if (view == null)
						{
							throw new NullPointerException ("Cannot obtain view instance of class " + classId);
						}
					}

				}
			}
		}

		return view;
	}

	/**
	 * True only when both linkedto and linkedfield are non-empty.
	 */
	public static boolean isLinked (IXoneObject dataObject, String propname)
	{
		String sXoneLinked = dataObject.FieldPropertyValue(propname, "linkedto");
		String sXoneField = dataObject.FieldPropertyValue(propname, "linkedfield");
		boolean linked = !TextUtils.isEmpty(sXoneLinked) && !TextUtils.isEmpty(sXoneField);

		return linked;
	}

	/**
	 * True only for T-prefixed types whose mask equals the exact literal compared below; any other
	 * mask or type gives false.
	 */
	public static boolean isTimeMask (IXoneObject dataObject, String propname, String type)
	{
		String sMask;

		if (!type.startsWith("T"))
		{
			return false;
		}

		sMask = dataObject.FieldPropertyValue(propname, "mask");

		if (StringUtils.areEqual( "Hh#:#Mm", sMask))
		{
			return true;
		}

		return false;
	}

	// type="BL" name="NoMaskF16" mask="Px" viewmode="pdfview"
	public static boolean isPdfView (IXoneObject dataObject, String propname)
	{
		// An exact, case-sensitive match on viewmode; isPdfView2 below works the same way.
		return TextUtils.equals(dataObject.FieldPropertyValue(propname, "viewmode"), "pdfview");
	}

	// type="BL" name="NoMaskF16" mask="Px" viewmode="pdfview2"
	public static boolean isPdfView2 (IXoneObject dataObject, String propname)
	{
		return TextUtils.equals(dataObject.FieldPropertyValue(propname, "viewmode"), "pdfview2");
	}
}
