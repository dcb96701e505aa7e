/*
 * Builds an instance of a Java class named by a script at run time and lets the script engine read
 * and write that instance's public fields. The constructor loads the class from the first argument
 * and picks a public constructor whose parameter types are the runtime classes of the remaining
 * arguments. Any failure is printed and leaves the wrapped object null. GetTypeInfo and Invoke
 * then look fields up by name on that instance, and each accessor except getScope and
 * getDefaultMethod first returns null while no instance exists.
 */
package com.pelvera.android.script.runtimeobjects;

import invocation.CallContext;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.util.StringUtils;

import androidx.annotation.Keep;

import com.pelvera.interfaces.IRuntimeObject;

import script.vbs.PropertyReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@Keep
public final class XoneCreateObject implements IRuntimeObject {

	/**
	 * The wrapped instance. It stays null when no class name is given or construction fails, and
	 * the accessors check for that before anything else.
	 */
	private Object object;
    private final ScriptEnvironment scriptRuntime;

    public XoneCreateObject(final ScriptEnvironment scriptRuntime, final Object... args) {
        this.scriptRuntime = scriptRuntime;
        object = null;
        if ((args == null) || (args.length == 0)) {
            return;
        }
        String sClass = StringUtils.toText(args[0]);
        try {
            Class<?> cl = Class.forName(sClass);
            // These are the exact runtime classes, and getConstructor needs an exact match: an
            // Integer argument finds a constructor declared with Integer but not one declared with
            // int.
            Class<?>[] classParameterType = getClassParametersType(args);

            if (classParameterType == null) {
                // When the class has public constructors, only a public no-argument one is
                // accepted. Otherwise getConstructor throws and the catch below leaves the object
                // null.
                if (cl.getConstructors().length > 0) {
                    object = cl.getConstructor().newInstance();
                }
                else {
                    object = cl.newInstance();
                }
                return;
            }

            Constructor<?> constructor = cl.getConstructor(classParameterType);
            // Drops the class name, so for args {name, a, b} the constructor receives {a, b}.
            Object[] ctor_args = new Object[args.length - 1];
            System.arraycopy(args, 1, ctor_args, 0, ctor_args.length);
            object = constructor.newInstance(ctor_args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static MethodSignature createFieldTypeInfo(final Field field) {
        MethodSignature signature = null;
        try {
            signature = new ScriptDescriptor(field.getName(), StateConstants.secondState);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    private Object evaluateField(Field field, Object[] args, CallContext callContext) {
        try {
            // Only GetProperty and SetProperty touch the field. A set returns null, as does any
            // other context.
            switch (callContext) {
				case GetProperty:
					return field.get(object);
				case SetProperty: {
					Object arg = null;
					// A set with no arguments writes null into the field.
					if ((args != null) && (args.length != 0)) {
						arg = args[0];
					}
					field.set(object, arg);
					break;
				}
				default:
					break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Class<?>[] getClassParametersType(final Object[] args) {
        if ((args == null) || (args.length <= 1)) {
            return null;
        }

        try {
            final Class<?>[] parametersType = new Class<?>[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                // A null argument throws NullPointerException here. It is rethrown unchanged and
                // reaches the constructor's catch, which leaves the object null.
                parametersType[i - 1] = args[i].getClass();
            }
            return parametersType;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
    }

    @Override
    public MethodSignature GetTypeInfo(final String sMethodName) {
        if (object == null) {
            return null;
        }
        try {
            // getField finds only public fields, inherited ones included, and matches the name
            // case-sensitively.
            Field field = object.getClass().getField(sMethodName);
            return createFieldTypeInfo(field);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object Invoke(final String sFunctionName, final CallContext callContext, final Object[] args) {
        if (object == null) {
            return null;
        }
        try {
            // A missing field raises NoSuchFieldException, which goes to the caller unchanged,
            // whereas GetTypeInfo prints it and returns null.
            Field field = object.getClass().getField(sFunctionName);
            return evaluateField(field, args, callContext);
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public ScriptDispatcher GetPropertyManager(final String propertyName, final Object[] parameters) {
        if (object == null) {
            return null;
        }

        // The reference is given this object and the runtime, and the parameters are dispatched
        // before it is returned.
        final ScriptDispatcher dispatcher = new PropertyReference(propertyName, this, scriptRuntime);
        dispatcher.dispatch(parameters);
        return dispatcher;
    }

	@Override
	public String getName() {
		if (object == null) {
			return null;
		}
		return object.getClass().getName();
	}

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    // Rethrows any throwable as it is, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
