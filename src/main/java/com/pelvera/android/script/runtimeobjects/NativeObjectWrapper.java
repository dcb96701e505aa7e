/*
 * Wraps a Java object, or just a class, so a script runtime can call its methods and read or write
 * its fields by name. On construction and on every rebind (findClass, findClassInExternalPackage,
 * wrapObject), init walks the class and its superclasses. It keeps only members that carry
 * @ScriptAllowed and indexes them by name into a method map and a field map, from which the
 * descriptor map for GetTypeInfo is built. Invoke handles six control names first, then picks a
 * method overload by argument types or goes through the field map for property gets and sets.
 * Returned values that are not plain strings, numbers or booleans become script array variables,
 * enum names or new wrappers, so init must run again whenever wrappedClass changes.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptDescriptor;

import script.vbs.PropertyReference;
import script.vbs.Variable;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;

import app.core.Disposable;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.error.Reflect;
import app.error.Throwables;
import app.util.StringUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import invocation.CallContext;

@ScriptAllowed
@Keep
public final class NativeObjectWrapper implements 
	Disposable, 
	IRuntimeObject {

	/**
	 * When true, method and field keys are stored lowercased with Locale.US and Invoke lowercases
	 * incoming names, so script names match in any case; the rebinding methods reset it before
	 * calling init so the maps are rebuilt with the new setting.
	 */
	private boolean                     	bIgnoreCaseMethodName;

	/**
	 * Maps each name to every overload kept by addClassMethods across the class hierarchy; index 0
	 * supplies the type info and invokeMethod searches the list in order.
	 */
	private final Map<String,List<Method>>	mapWrappedObjectMethods = new HashMap<>();
	/**
	 * Because getWrappedClassMembers walks from the wrapped class upward, a superclass field with
	 * the same key is put later and replaces the subclass field.
	 */
	private final Map<String, Field>    	mapWrappedObjectFields = new HashMap<>();

    /**
     * Shared by all instances and keyed with CASE_INSENSITIVE_ORDER, so "findclass" and
     * "FindClass" find the same descriptor.
     */
    private final static Map<String, MethodSignature>   mapTypeInfoControlMethods = createTypeInfoDataControlMethods();

    /**
     * Null when only a class is bound; then only static methods can be invoked, and reading an
     * instance field through Field.get(null) throws NullPointerException.
     */
    private Object                          wrappedObject;
    private Class<?>                        wrappedClass;
    private final ScriptEnvironment         scriptRuntime;
    private final Context                   context;

    /**
     * Rebuilt as a new Hashtable on each init and set to null by dispose.
     */
    private Map<String, MethodSignature>	mapTypeInfo;

    public NativeObjectWrapper(Context inContext,
                               ScriptEnvironment inScriptRuntime,
                               Object inWrappedObject){

        this(inContext, inScriptRuntime, inWrappedObject, true);
    }

	public NativeObjectWrapper(Context inContext,
								  ScriptEnvironment inScriptRuntime,
								  Object inWrappedObject,
								  boolean ignoreCaseMethodName){

		if(inWrappedObject == null){

			throw new NullPointerException("wrappedObject == null");
		}

		wrappedObject           = inWrappedObject;
        wrappedClass            = inWrappedObject.getClass();
        // The application context is kept; findClassInExternalPackage later uses it for the
        // package manager and as the parent class loader.
        context                 = inContext.getApplicationContext();
        scriptRuntime           = inScriptRuntime;
        bIgnoreCaseMethodName   = ignoreCaseMethodName;

        // Runs the class-level check, which throws SecurityException for a class without
        // @ScriptAllowed unless it extends ScriptableObject.
        init();
	}

    public NativeObjectWrapper(Context inContext,
                               ScriptEnvironment inScriptRuntime,
                               Class<?> inWrappedClass){

        this(inContext, inScriptRuntime, inWrappedClass, true);
    }

	/**
	 * Binds a class without an instance, so only static members work until newInstance or
	 * wrapObject supplies an object.
	 */
	public NativeObjectWrapper(Context inContext,
								  ScriptEnvironment inScriptRuntime,
								  Class<?> inWrappedClass,
								  boolean ignoreCaseMethodName){

        wrappedClass            = inWrappedClass;
        context                 = inContext.getApplicationContext();
        scriptRuntime           = inScriptRuntime;
		bIgnoreCaseMethodName	= ignoreCaseMethodName;

        init();
	}

	public NativeObjectWrapper(Context inContext,
                               ScriptEnvironment inScriptRuntime,
                               String strClassName,
                               Object[] inArgs) {

		super();

		try {

			// Passing false loads the class without running its static initializers.
			wrappedClass = Class.forName(strClassName, false, NativeObjectWrapper.class.getClassLoader());

			context = inContext.getApplicationContext();
            scriptRuntime = inScriptRuntime;
			bIgnoreCaseMethodName = true;

            // Here init runs before construction, so the class-level check happens first; any
            // failure, including SecurityException, reaches the caller wrapped in
            // RuntimeException.
            init();
			newWrappedObjectInstance(inArgs);

		} catch (Exception e) {

			throw new RuntimeException(e);
		}
	}

    public NativeObjectWrapper(Context inContext,
                               ScriptEnvironment inScriptRuntime,
                               Class<?> inWrappedClass,
                               Object[] inArgs) {

        super();

        try {

            wrappedClass = inWrappedClass;
            // Unlike the string-name constructor, the instance is created before init runs its
            // class check.
            newWrappedObjectInstance(inArgs);

            context = inContext.getApplicationContext();
            scriptRuntime = inScriptRuntime;
            bIgnoreCaseMethodName = true;

            init();

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * Drops the references and empties the maps; afterwards getName falls back to this class's
     * simple name.
     */
    @Override
    public void dispose() {

        wrappedObject = null;
        wrappedClass = null;

        mapWrappedObjectMethods.clear();
        mapWrappedObjectFields.clear();

        if (mapTypeInfo != null) {

            mapTypeInfo.clear();
            mapTypeInfo = null;
        }
    }

    @Override
    public ScriptDispatcher GetPropertyManager(String inName, Object[] inArgs) {

        // The reference is bound to this wrapper and runtime and is dispatched with the arguments
        // before it is returned.
        ScriptDispatcher scriptDispatcher = new PropertyReference(inName,
                this,
                scriptRuntime);

        scriptDispatcher.dispatch(inArgs);
        return scriptDispatcher;
    }

    @Override
    public MethodSignature GetTypeInfo(String strFunctionName) {

        // Control names are checked first and without regard to case, so a wrapped member named
        // like a control method is hidden here; for example, "ListFields" always returns the
        // control descriptor.
        String strLowerFunctionName = strFunctionName.toLowerCase(Locale.US);

        if (mapTypeInfoControlMethods.containsKey(strLowerFunctionName)) {

            return mapTypeInfoControlMethods.get(strLowerFunctionName);
        }

        // With case ignored, "ToString" is looked up as "tostring"; otherwise the exact spelling
        // must match a stored key, and null comes back when nothing matches.
        if (bIgnoreCaseMethodName) {

            if (mapTypeInfo.containsKey(strLowerFunctionName)) {

                return mapTypeInfo.get(strLowerFunctionName);
            }
        } else {

            if (mapTypeInfo.containsKey(strFunctionName)) {

                return mapTypeInfo.get(strFunctionName);
            }
        }

        return null;
    }

    @Override
    public String getDefaultMethod() {

        return "";
    }

	@Override
	public String getName(){

	    // The result appears in every error message this class builds.
	    Class<?> wrappedClass = getWrappedClass();

	    if(wrappedClass != null){

			return wrappedClass.getSimpleName();
		}

		return NativeObjectWrapper.class.getSimpleName();
	}

	@Override
	public ScriptStack getScope() {

		if (scriptRuntime == null) {

			return null;
		}

		return scriptRuntime.getStack();
	}

	public Class<?> getWrappedClass() {

        return wrappedClass;
    }

	public Object getWrappedObject() {

		return wrappedObject;
	}

    @Override
    public Object Invoke(String theMethod,
                         CallContext callContext,
                         Object[] inArgs) {

	    // Control methods are matched only for method calls and before lowercasing, so
	    // "ListMethods" reaches listMethods whatever the case setting; a property named like a
	    // control method falls through to the field map.
	    if((callContext == CallContext.Method) &&
                isControlMethod(theMethod)){

            return invokeControlMethod(theMethod, inArgs);
        }

		if(bIgnoreCaseMethodName){

			theMethod = theMethod.toLowerCase(Locale.US);
		}

		switch(callContext){

			case Method:

				return invokeMethod(theMethod, inArgs);

			case GetProperty:

				return getProperty(theMethod);

			case SetProperty:

				// Wrapper arguments are replaced in place by their wrapped objects, so the field
				// receives the raw Java value.
				prepareSetterParameters(inArgs);
				setProperty(theMethod, inArgs);

				return null;

			default:

				// Any call context other than the three handled ones ends here.
				throw new IncompatibleClassChangeError();
		}
    }

	/**
	 * Takes only the fields declared by this one class, private ones included; setAccessible runs
	 * before the annotation check, and only annotated fields are stored.
	 */
	private void addClassFields(Class<?> wrappedClass) {

		Field[] fields = wrappedClass.getDeclaredFields();

		for(int i = 0; i < fields.length; i++){

			fields[i].setAccessible(true);

			if(doSecurityCheck(fields[i])){

				if(bIgnoreCaseMethodName){

					mapWrappedObjectFields.put(fields[i].getName().toLowerCase(Locale.US), fields[i]);

				}else{

					mapWrappedObjectFields.put(fields[i].getName(), fields[i]);
				}
			}
		}
	}

	/**
	 * The first method found under a name is always stored. A later one, whether another overload
	 * or a same-named method met higher in the hierarchy, is added only if no same-signature
	 * method exists in its declaring class's superclass, or if the one found is declared in a
	 * supertype of its class.
	 */
	private void addClassMethods(Class<?> wrappedClass) {

		Method[] methods = wrappedClass.getDeclaredMethods();

		for(int i = 0; i < methods.length; i++){

			methods[i].setAccessible(true);

			if(doSecurityCheck(methods[i])){

				String methodName;

				if(bIgnoreCaseMethodName){

					methodName = methods[i].getName().toLowerCase(Locale.US);

				}else{

					methodName = methods[i].getName();
				}

				List<Method> listMethods = mapWrappedObjectMethods.get(methodName);

				if(listMethods == null){

					listMethods = new ArrayList<>();
					mapWrappedObjectMethods.put(methodName, listMethods);
					listMethods.add(methods[i]);

				}else{

					Method closestSuperclassOverridenMethod = getSuperclassOverridenMethod(methods[i]);

					if(closestSuperclassOverridenMethod == null){

						listMethods.add(methods[i]);

					}else if(isTopLevelOverridenMethod(methods[i], closestSuperclassOverridenMethod)){

						listMethods.add(methods[i]);
					}
				}
			}
		}
	}

	/**
	 * Null, runtime objects, CharSequence and boxed Integer, Float, Double, Long and Boolean pass
	 * through unchanged. Object arrays and Iterables become a Variable named "<method>.result",
	 * and enums become their name. Anything else, including Short, Character and primitive arrays,
	 * goes into a new wrapper with the same case setting, whose init throws SecurityException
	 * unless the value's class is annotated or is a ScriptableObject.
	 */
	private Object convertValueToVBScript(String methodName,
			Object value) {

		if (isProcessedValue(value)) {

			return value;
		}

		if (value instanceof Object[]) {

			return objectArrayToXOneVBScriptVariable(methodName, (Object[]) value);

		} else if (value instanceof Iterable<?>) {

			return iterableToXOneVBScriptVariable(methodName,
					(Iterable<?>) value);

		} else if (value instanceof Enum) {

			return ((Enum<?>) value).name();
		}
        return new NativeObjectWrapper(context, scriptRuntime, value, bIgnoreCaseMethodName);
    }

	/**
	 * Builds one descriptor per method name from the first stored overload, then one per field; a
	 * field whose key equals a method name replaces that method's entry because fields are put
	 * last.
	 */
	private void createTypeInfoData(){

		mapTypeInfo = new Hashtable<>();

		Set<Entry<String, List<Method>>> mapEntryMethod = mapWrappedObjectMethods.entrySet();

		for (Entry<String, List<Method>> entry : mapEntryMethod) {

			String strMethodName = entry.getKey();
			Method method = entry.getValue().get(0);

			ScriptDescriptor functionDescriptor =
					new ScriptDescriptor(strMethodName, StateConstants.firstState);

			// Example: foo(int, String) gives codes 2 and 1. The int matches no boxed type but
			// equals int.class, and String is a CharSequence. Float and Double are tested before
			// Number so they get 5 instead of 2, and Long before Number so it gets 3. Primitive
			// short and char fall through to 255, while boxed Short gets 2.
			for (Class<?> c : method.getParameterTypes()) {

				// Script type code of the parameter, 255 when no other type matches
				int iType = 255;

				if (Float.class.isAssignableFrom(c) ||
					Double.class.isAssignableFrom(c) ||
					c == float.class ||
					c == double.class) {

					iType = 5;

				} else if (Long.class.isAssignableFrom(c) || c == long.class) {

					iType = 3;

				} else if (Number.class.isAssignableFrom(c) || c == int.class) {

					iType = 2;

				} else if (Boolean.class.isAssignableFrom(c) || c == boolean.class) {

					iType = 6;

				} else if (CharSequence.class.isAssignableFrom(c)) {

					iType = 1;

				} else if (Calendar.class.isAssignableFrom(c)) {

					iType = 4;

				} else if (c.isArray()) {

					iType = 7;
				}

				// Parameter names are not taken from the method; each comes from
				// Utils.randomLetters(10).
				functionDescriptor.addParameter(Utils.randomLetters(10),
						iType,
						false);
			}

			mapTypeInfo.put(functionDescriptor.getName(), functionDescriptor);
		}

		Set<Entry<String, Field>> mapEntryField = mapWrappedObjectFields.entrySet();

		for (Entry<String, Field> entry : mapEntryField) {

			String strFieldName = entry.getKey();
			// Fields use secondState where methods use firstState.
			ScriptDescriptor fieldDescriptor =
					new ScriptDescriptor(strFieldName, StateConstants.secondState);

			mapTypeInfo.put(fieldDescriptor.getName(), fieldDescriptor);
		}
	}

    /**
     * "classname" and "packagename" use code 1 and "ignorecase" code 6, the same codes
     * createTypeInfoData gives CharSequence and boolean; NewInstance, ListMethods and ListFields
     * declare no parameters.
     */
    private static Map<String, MethodSignature> createTypeInfoDataControlMethods() {

        final Map<String, MethodSignature> controlMethods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        ScriptDescriptor scriptDescriptor = new ScriptDescriptor("FindClass", StateConstants.firstState);
        scriptDescriptor.addParameter("classname", 1, false);
        scriptDescriptor.addParameter("ignorecase", 6, false);
        controlMethods.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("FindClassInExternalPackage", StateConstants.firstState);
        scriptDescriptor.addParameter("packagename", 1, false);
        scriptDescriptor.addParameter("classname", 1, false);
        scriptDescriptor.addParameter("ignorecase", 6, false);
        controlMethods.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("NewInstance", StateConstants.firstState);
        controlMethods.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("WrapObject", StateConstants.firstState);
        scriptDescriptor.addParameter("classname", 8, false);
        scriptDescriptor.addParameter("ignorecase", 6, false);
        controlMethods.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("ListMethods", StateConstants.firstState);
        controlMethods.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("ListFields", StateConstants.firstState);
        controlMethods.put(scriptDescriptor.getName(), scriptDescriptor);

        return controlMethods;
    }

	private boolean doSecurityCheck(AnnotatedElement accElement) {

		boolean bAllowed = true;

		if (accElement.getAnnotation(ScriptAllowed.class) == null) {

			bAllowed = false;
		}

		return bAllowed;
	}

	/**
	 * Returns the first annotated declared constructor, in getDeclaredConstructors order, with the
	 * same arity whose arguments each match. A null matches any parameter. Example: (Integer 5,
	 * "a") fits (int, String) because isBoxedParameter accepts 5 for int and "a" is a String.
	 * Wrapper arguments are not unwrapped here.
	 */
	private Constructor<?> findCorrectConstructor(Object[] inArgs) {

		Constructor<?>[] constructors = getWrappedClass().getDeclaredConstructors();

		for (Constructor<?> constructor : constructors) {

			constructor.setAccessible(true);

			if (doSecurityCheck(constructor)) {

				Class<?>[] arrClsP = constructor.getParameterTypes();

				if (arrClsP.length == inArgs.length) {

					int i;

					for (i = 0; i < arrClsP.length; i++) {

						if(inArgs[i] != null){

							if(!arrClsP[i].isInstance(inArgs[i])){

								if(!isBoxedParameter(inArgs[i], arrClsP[i])){

									break;
								}
							}
						}
					}

					if (i == arrClsP.length) {

						return constructor;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first overload in list order that matches. Null arguments match a zero-parameter
	 * method, and an empty array does too through the arity branch. Example: Integer 3 cannot
	 * reach foo(long), because boxing must be exact and Integer is not a Long.
	 */
	private static Method findCorrectMethodOverload(List<Method> listMethods, Object[] inArgs) {

		// Find the correct method overload
		for (int j = 0; j < listMethods.size(); j++) {

			Method method = listMethods.get(j);
			Class<?>[] arrParamClass = method.getParameterTypes();

			if ((inArgs == null) && (arrParamClass.length == 0)) {

				return method;
			}

			if ((inArgs != null) && (arrParamClass.length == inArgs.length)) {

				int i;

				for (i = 0; i < arrParamClass.length; i++) {

					if(inArgs[i] != null){

						if(!isBoxedParameter(inArgs[i], arrParamClass[i])){

							// The caller's array is changed in place, so later candidates and the
							// final invoke see the unwrapped object even if this overload is
							// rejected.
							if(inArgs[i] instanceof NativeObjectWrapper){

								inArgs[i] = ((NativeObjectWrapper)inArgs[i]).getWrappedObject();
							}

							if(!arrParamClass[i].isInstance(inArgs[i])){

								break;
							}
						}
					}
				}

				if (i == arrParamClass.length) {

					return method;
				}
			}
		}

		return null;
	}

	private Object getProperty(String propertyName) {
		try{

			// The key was already lowercased by Invoke when case is ignored, matching how
			// addClassFields stored it.
			Field field = mapWrappedObjectFields.get(propertyName);

			if (field == null) {

				throw new UnsupportedOperationException(getName() + ": Property " +
							propertyName +
							" not implemented.");
			}

			Object returnValue = field.get(wrappedObject);

			return convertValueToVBScript(propertyName, returnValue);

		}catch(IllegalAccessException ie){

			throw Throwables.propagate(ie);
		}
	}

	/**
	 * Looks for the same name and parameter types in the declaring class's superclass; methods
	 * declared by Object get null because it has no superclass.
	 */
	private static Method getSuperclassOverridenMethod(Method method){

		Class<?> superclass = method.getDeclaringClass().getSuperclass();

		if(superclass == null){

			return null;
		}

		final Class<?>[] parameterTypes = method.getParameterTypes();

		return Reflect.findMethod(superclass, method.getName(), parameterTypes);
	}

	private void getWrappedClassMembers() {

		Class<?> classToCheck = getWrappedClass();

		// Follows getSuperclass only, so interfaces are never scanned; the order, from the wrapped
		// class upward, decides which method is first in each list and which field wins a shared
		// key.
		while ((classToCheck != null) && !classToCheck.isArray()) {

			// check fields
			addClassFields(classToCheck);
			// check methods
			addClassMethods(classToCheck);

			classToCheck = classToCheck.getSuperclass();
		}
	}

    private void init(){

        final Class<?> wrappedClass = getWrappedClass();

        if(!doSecurityCheck(wrappedClass) &&
                !ScriptableObject.class.isAssignableFrom(wrappedClass)){

            throwSecurityException();
        }

        // The maps are cleared first because the rebinding methods reuse this instance for a
        // different class.
        mapWrappedObjectMethods.clear();
        mapWrappedObjectFields.clear();
        getWrappedClassMembers();
        createTypeInfoData();
    }

    private Object invokeControlMethod(String theMethod, Object[] inArgs){

	    // Called only after isControlMethod matched, so the fallthrough null is not reached from
	    // Invoke.
	    switch (theMethod.toLowerCase(Locale.US)){
            case "findclass":

                return findClass(inArgs);

            case "findclassinexternalpackage":

                return findClassInExternalPackage(inArgs);

            case "newinstance":

                return newInstance(inArgs);

            case "wrapobject":

                return wrapObject(inArgs);

            case "listmethods":

                return listMethods();

            case "listfields":

                return listFields();
        }
        return null;
    }

	private Object invokeMethod(String strMethod, Object[] arrArgs) {

		List<Method> listMethods = mapWrappedObjectMethods.get(strMethod);

		if(listMethods == null){

			throw new UnsupportedOperationException(getName() + ": " + "Method " +
						strMethod +
						" not implemented.");

		}

		// A failed match reports NullPointerException, while an unknown name reports
		// UnsupportedOperationException above.
		Method method = findCorrectMethodOverload(listMethods, arrArgs);

		if (method == null) {

			throw new NullPointerException(getName() + ": " + "Method overload " +strMethod +" not found.");
		}

		// Instance methods need an object; this check stops the call before reflection when only a
		// class is bound.
		if(!Modifier.isStatic(method.getModifiers())){

			if(wrappedObject == null){

				throw new NullPointerException(getName() + ": " +
						"Method "+strMethod+" is not static but wrapped object is null");
			}
		}

		Object returnValue;

		try{

			returnValue = method.invoke(wrappedObject, arrArgs);
			return convertValueToVBScript(strMethod, returnValue);

		}catch(IllegalAccessException ie){

			throw Throwables.propagate(ie);

		}catch(InvocationTargetException it){

			throw Throwables.propagate(it);
		}
	}

	/**
	 * Only the exact boxed type is accepted for a primitive or its wrapper, with no widening;
	 * Integer against double returns false.
	 */
	private static boolean isBoxedParameter(Object arg, Class<?> cls){

		if((arg instanceof Integer) && (cls.equals(int.class) || cls.equals(Integer.class))){

			return true;

		}else if((arg instanceof Float) && (cls.equals(float.class) || cls.equals(Float.class))){

			return true;

		}else if((arg instanceof Double) && (cls.equals(double.class) || cls.equals(Double.class))){

			return true;

		}else if((arg instanceof Long) && (cls.equals(long.class) || cls.equals(Long.class))){

			return true;

		}else if((arg instanceof Boolean) && (cls.equals(boolean.class) || cls.equals(Boolean.class))){

			return true;
		}

		return false;
	}

	private static boolean isControlMethod(String strmethod) {

	    // Lowercasing makes control names match in any case, whatever bIgnoreCaseMethodName is.
	    strmethod = strmethod.toLowerCase(Locale.US);

        switch (strmethod){
            case "findclass":
            case "findclassinexternalpackage":
            case "newinstance":
            case "wrapobject":
            case "listmethods":
            case "listfields":

                return true;
        }

        return false;
	}

	private static boolean isProcessedValue(Object value){

	    if(value == null){

	        return true;
        }

        if(value instanceof IRuntimeObject){

            return true;
        }

        if((value instanceof CharSequence) ||
                (value instanceof Integer) ||
                (value instanceof Float) ||
                (value instanceof Double) ||
                (value instanceof Long) ||
                (value instanceof Boolean)){

            return true;
        }

        if (int.class.isInstance(value)||
                float.class.isInstance(value)||
                double.class.isInstance(value)||
                long.class.isInstance(value)){

            return true;
        }

        return false;
    }

	/**
	 * True when the superclass method's declaring class is the same as, or a supertype of, the
	 * other method's class.
	 */
	private static boolean isTopLevelOverridenMethod(Method topLevelMethod, Method superclassMethod){

		Class<?> topLevelMethodClass = topLevelMethod.getDeclaringClass();
		Class<?> superclassMethodClass = superclassMethod.getDeclaringClass();

		return  superclassMethodClass.isAssignableFrom(topLevelMethodClass);
	}

	/**
	 * Makes two passes, one to count and one to fill, so the iterable must return the same
	 * elements on each new iterator.
	 */
	private static Variable iterableToXOneVBScriptVariable(String theMethod,
			Iterable<?> iterable) {

		// Find collection size
		int iSize = 0;
		Iterator<?> iterator = iterable.iterator();

		while(iterator.hasNext()){

			iSize++;
			iterator.next();
		}

		int[] aDimValues = new int[] { iSize };

		Variable ret = new Variable(theMethod + ".result", aDimValues, null);
		int iIndex = 0;
		iterator = iterable.iterator();

		while(iterator.hasNext()){

			Object item = iterator.next();

			try {

				// The index advances only after a successful store, so if item b of a, b, c fails,
				// a lands at 0, c at 1, and slot 2 stays unset.
				aDimValues[0] = iIndex;
				ret.createSelection(aDimValues)
						.setValue(item);
				iIndex++;

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Replaces the instance without rerunning init, since the class and its maps stay the same.
	 */
	@ScriptAllowed
	public Object newInstance(Object... inArgs) {

		newWrappedObjectInstance(inArgs);
		return null;
	}

	private void newWrappedObjectInstance(Object[] inArgs) {

		Constructor<?> constructor = null;

		try{

			// With null or empty arguments only a public no-argument constructor is used, and
			// getConstructor throws NoSuchMethodException if there is none.
			if(inArgs != null && inArgs.length != 0){

				constructor = findCorrectConstructor(inArgs);

				if (constructor == null) {

					throw new NullPointerException(getName() + ": " +
								"Constructor not found.");
				}

				wrappedObject = constructor.newInstance(inArgs);

			}else{

				constructor = wrappedClass.getConstructor((Class<?>[])null);
				constructor.setAccessible(true);

				wrappedObject = constructor.newInstance((Object[])null);
			}

		}catch(NoSuchMethodException ne){

			throw Throwables.propagate(ne);

		}catch(InvocationTargetException it){

			throw Throwables.propagate(it);

		}catch(IllegalAccessException ie){

			throw Throwables.propagate(ie);

		}catch(InstantiationException ie2){

			throw Throwables.propagate(ie2);
		}
	}

	/**
	 * Elements are stored as they are, without convertValueToVBScript; a failing element is
	 * printed and its own slot left unset.
	 */
	private static Variable objectArrayToXOneVBScriptVariable(String methodName,
			Object[] array) {

		int[] aDimValues = new int[] { array.length };

		Variable ret = new Variable(methodName + ".result", aDimValues, null);

		for (int i = 0; i < array.length; i++) {

			try {

				aDimValues[0] = i;
				ret.createSelection(aDimValues)
						.setValue(array[i]);

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		return ret;
	}

	private static void prepareSetterParameters(Object[] inArgs){

		if(inArgs != null){

			for(int i = 0; i < inArgs.length; i++){

				if(inArgs[i] instanceof NativeObjectWrapper){

					inArgs[i] = ((NativeObjectWrapper)inArgs[i]).getWrappedObject();
				}
			}
		}
	}

	private void setProperty(String propertyName, Object[]inArgs) {

		try {

			Field field = mapWrappedObjectFields.get(propertyName);

			if(field == null){

				throw new UnsupportedOperationException(getName() + ": " +
							"Property " +
							propertyName +
							" not implemented.");
			}

			// Null arguments set the field to null; otherwise exactly one argument is expected and
			// assigned, and a value of the wrong type makes Field.set throw
			// IllegalArgumentException, which is not caught here.
			if(inArgs == null){

				field.set(wrappedObject, null);

			} else {

                Utils.checkArgCount(propertyName, inArgs, 1);
				field.set(wrappedObject, inArgs[0]);
			}

		}catch(IllegalAccessException ie){

			throw Throwables.propagate(ie);
		}
	}

	private void throwSecurityException() {

		throw new SecurityException("Native element " +
					getName() +
					" not allowed for use in scripts.");
	}

	/**
	 * Expects a class name and a case flag; Boolean.parseBoolean gives true only for "true" in any
	 * case, so any other value turns case folding off. The instance is dropped, so only static
	 * members work until newInstance.
	 */
	@ScriptAllowed
	public Object findClass(Object... inArgs){

		Utils.checkArgsPresent("FindClass", inArgs);
		Utils.checkArgCount("FindClass", inArgs, 2);

		String className = StringUtils.asString(inArgs[0]);
		wrappedClass = Reflect.loadClass(className);
		wrappedObject = null;

		// The flag is set before init so the rebuilt keys follow the new setting.
		bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils.asString(inArgs[1]));

		if(wrappedClass == null){

			throw new NullPointerException("FindClass(): Class " +
						className +
						" not found");
		}

		init();
		return null;
	}

	@ScriptAllowed
	public Object findClassInExternalPackage(Object... inArgs){
		try {

			Utils.checkArgsPresent("FindClassInExternalPackage", inArgs);
			Utils.checkArgCount("FindClassInExternalPackage", inArgs, 3);

			String packageName = StringUtils.asString(inArgs[0]);
			String className = StringUtils.asString(inArgs[1]);

			bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils.asString(inArgs[2]));

			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packageName, 0);

			ApplicationInfo appInfo = info.applicationInfo;
			if (appInfo == null) {

				throw new NullPointerException("appInfo == null");
			}

			// The loader reads the other package's code from its source directory, looks for
			// native libraries in "lib" under its data directory, and uses this app's loader as
			// parent.
			File srcDir = new File(appInfo.sourceDir);
			File dataDir = new File(appInfo.dataDir);
			File nativeLibraries = new File(dataDir, "lib");

			PathClassLoader pathClassLoader = new PathClassLoader(srcDir.getAbsolutePath(),
					nativeLibraries.getAbsolutePath(),
					context.getClassLoader());

			wrappedClass = pathClassLoader.loadClass(className);
			wrappedObject = null;
			init();

			return null;

		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {

			throw Throwables.propagate(e);
		}
	}

	/**
	 * The first argument becomes the instance and its runtime class the wrapped class; a null
	 * first argument fails in getClass.
	 */
	@ScriptAllowed
    public Object wrapObject(Object... inArgs){

		Utils.checkArgsPresent("WrapObject", inArgs);
		Utils.checkArgCount("WrapObject", inArgs, 2);

		wrappedObject = inArgs[0];
		wrappedClass = getWrappedObject().getClass();

		bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils.asString(inArgs[1]));

        init();
        return null;
    }

	/**
	 * Prefers the object's text, then the class's, then Object's default for a disposed wrapper.
	 */
	@Override
	@ScriptAllowed
	public String toString(){

		final Object wrappedObject = getWrappedObject();

		if(wrappedObject != null){

			return wrappedObject.toString();
		}
		Class<?> wrappedClass = getWrappedClass();
		if(wrappedClass != null){
			return wrappedClass.toString();
		}
		return super.toString();
	}

	/**
	 * Names appear as stored, lowercased when case is ignored and in HashMap order; control
	 * methods are not listed, and an empty map gives a zero-length array.
	 */
	@ScriptAllowed
	public NativeArray listMethods(){

		if(mapWrappedObjectMethods.isEmpty()){

			return new NativeArray(0L);
		}

		String[] arrFields = new String[mapWrappedObjectMethods.size()];

		Iterator<String> i = mapWrappedObjectMethods.keySet().iterator();

		for(int k = 0; i.hasNext(); k++){

			arrFields[k] = i.next();
		}
		return new NativeArray(arrFields);
	}

	/**
	 * Same as listMethods, but over the field map.
	 */
	@ScriptAllowed
	public NativeArray listFields(){

		if(mapWrappedObjectFields.isEmpty()){

			return new NativeArray(0L);
		}

		String[] arrFields = new String[mapWrappedObjectFields.size()];

		Iterator<String> i = mapWrappedObjectFields.keySet().iterator();

		for(int k = 0; i.hasNext(); k++){

			arrFields[k] = i.next();
		}

		return new NativeArray(arrFields);
	}
}
