package app.error;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Small reflection helper for optional modules and hidden platform members. Lookups of classes,
 * constructors and methods give null when the member is absent; calls rethrow what the target
 * threw, unchecked.
 */
public abstract class Reflect {

    // ---- Classes and instances ----

    /**
     * The class of that name, or null when it is not in the app.
     */
    public static Class<?> loadClass(String className) {
        if (className == null)
            return null;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Class<?> findClass(String className) {
        return loadClass(className);
    }

    /**
     * A new instance made with the no-argument constructor, or null when the class is missing or
     * cannot be created.
     */
    public static Object newInstance(String className) {
        final Class<?> cls = loadClass(className);
        if (cls == null)
            return null;
        try {
            return newInstanceWith(findConstructor(cls));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The constructor taking exactly these parameter types, made accessible, or null when the
     * class is null or has no such constructor.
     */
    public static Constructor<?> findConstructor(Class<?> cls, Class<?>... parameterTypes) {
        if (cls == null)
            return null;
        try {
            final Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /**
     * A new instance from the constructor, or null when there is no constructor.
     */
    public static Object newInstanceWith(Constructor<?> constructor, Object... args) {
        if (constructor == null)
            return null;
        return newInstanceChecked(constructor, args);
    }

    public static Object newInstanceChecked(Constructor<?> constructor, Object... args) {
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw Throwables.propagate(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw Throwables.propagate(e);
        }
    }

    // ---- Methods ----

    /**
     * The method with these parameter types, public or declared on the class or a superclass,
     * made accessible; null when there is none.
     */
    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null)
            return null;
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException ignored) {
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException | SecurityException ignored) {
            }
        }
        return null;
    }

    public static Method findMethodInClass(String className, String name, Class<?>... parameterTypes) {
        return findMethod(loadClass(className), name, parameterTypes);
    }

    /**
     * The first method of that name on the class or a superclass, whatever its parameters.
     */
    public static Method findMethodByName(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    public static Object invokeMethod(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw Throwables.propagate(e.getCause());
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        }
    }

    public static Object invokeMethodDirect(Object target, Method method, Object... args) {
        return invokeMethod(target, method, args);
    }

    public static Object invokeChecked(Object target, Method method, Object[] args) {
        return invokeMethod(target, method, args);
    }

    /**
     * Calls a static method. A null method, from a lookup that found nothing, is not called and
     * gives null.
     */
    public static Object invokeStaticMethod(Method method, Object... args) {
        if (method == null)
            return null;
        return invokeMethod(null, method, args);
    }

    public static Object invokeStatic(Method method, Object... args) {
        return invokeStaticMethod(method, args);
    }

    /**
     * Calls the static no-argument method of that name in the named class; null when the class
     * or the method is missing.
     */
    public static Object invokeStatic(String className, String name) {
        return invokeStaticMethod(findMethodInClass(className, name));
    }

    /**
     * Calls the no-argument method of that name on target. A null target gives null.
     */
    public static Object invokeByName(Object target, String name) {
        if (target == null)
            return null;
        final Method method = findMethod(target.getClass(), name);
        if (method == null)
            throw new IllegalStateException("Method " + name + "() not found in " + target.getClass().getName());
        return invokeMethod(target, method);
    }

    /**
     * Calls the method of that name declared on target's class (or a superclass) that takes as
     * many parameters as args holds.
     */
    public static Object invokeDeclaredMethod(Object target, String name, Object[] args) {
        final int count = args == null ? 0 : args.length;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == count) {
                    method.setAccessible(true);
                    return invokeMethod(target, method, args);
                }
            }
        }
        throw new IllegalStateException("Method " + name + " not found in " + target.getClass().getName());
    }

    /**
     * The public methods of the class, inherited ones included, that carry the annotation.
     */
    public static List<Method> getAnnotatedMethods(Class<?> cls, Class<? extends Annotation> annotation) {
        final List<Method> result = new ArrayList<>();
        for (Method method : cls.getMethods()) {
            if (method.isAnnotationPresent(annotation))
                result.add(method);
        }
        return result;
    }

    // ---- Fields ----

    /**
     * The field of that name on the class or a superclass, made accessible. A missing field
     * throws IllegalStateException.
     */
    public static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException("Field " + name + " not found in " + cls.getName());
    }

    public static void setFieldValue(Object target, Field field, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        }
    }

    public static Object getFieldValue(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads a field that a superclass of target declares, such as TextView.mListeners on an
     * EditText subclass.
     */
    public static Object getSuperField(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static Object readStaticField(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * The value of a static field, or null when the class has no such field.
     */
    public static Object readStaticFieldByName(Class<?> cls, String name) {
        try {
            return readStaticField(findField(cls, name));
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static List<Field> getPublicFields(Class<?> cls) {
        final List<Field> result = new ArrayList<>();
        for (Field field : cls.getFields())
            result.add(field);
        return result;
    }

    /**
     * The public fields whose name starts with prefix, whose type is type and that have every
     * modifier bit in modifiers.
     */
    public static List<Field> findFields(Class<?> cls, String prefix, Class<?> type, int modifiers) {
        final List<Field> result = new ArrayList<>();
        for (Field field : cls.getFields()) {
            if (field.getName().startsWith(prefix) && field.getType() == type
                    && (field.getModifiers() & modifiers) == modifiers)
                result.add(field);
        }
        return result;
    }

    public static List<Object> getStaticFieldValues(List<Field> fields) {
        final List<Object> values = new ArrayList<>();
        for (Field field : fields)
            values.add(readStaticField(field));
        return values;
    }
}
