/*
 * Builds example instances of state classes by reflection and offers a few field lookup helpers.
 * makeExampleState creates an object through its public no-arg constructor and fills every
 * non-final, non-static, non-transient field with a canned value. Base types get one of the
 * EXAMPLE_ constants and enums get their first constant. Arrays get two elements, collections get
 * a one-item Set or a two-item List, and other classes are built by recursing into
 * makeExampleState. Every recursive call shares one set of (type, element type) pairs that are
 * currently under construction; a pair already in the set is skipped, which breaks reference
 * cycles. The remaining methods list fields up the class hierarchy, group them by annotation, find
 * primary and natural key fields, and set a field by name; none of them keep state between calls.
 */
package com.f5.rest.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URI;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * The Class ReflectionHelper.
 *
 * All methods in this class are stateless - use of this class is thread-safe
 */
public final class ReflectionHelper {

    /** The Constant EXAMPLE_STRING. */
    public static final String EXAMPLE_STRING = "example string";

    /** The Constant EXAMPLE_CHAR. */
    public static final char EXAMPLE_CHAR = 'c';
    /** The Constant EXAMPLE_CHAR_BOXED. */
    public static final Character EXAMPLE_CHAR_BOXED = new Character(
            ReflectionHelper.EXAMPLE_CHAR);
    /** The Constant EXAMPLE_DOUBLE. */
    public static final double EXAMPLE_DOUBLE = Double.MAX_VALUE;
    /** The Constant EXAMPLE_DOUBLE_BOXED. */
    public static final Double EXAMPLE_DOUBLE_BOXED = ReflectionHelper.EXAMPLE_DOUBLE;
    /** The Constant EXAMPLE_FLOAT. */
    public static final float EXAMPLE_FLOAT = Float.MAX_VALUE;
    /** The Constant EXAMPLE_FLOAT_BOXED. */
    public static final Float EXAMPLE_FLOAT_BOXED = ReflectionHelper.EXAMPLE_FLOAT;
    /** The Constant EXAMPLE_INT. */
    public static final int EXAMPLE_INT = Integer.MAX_VALUE;
    /** The Constant EXAMPLE_INT_BOXED. */
    public static final Integer EXAMPLE_INT_BOXED = ReflectionHelper.EXAMPLE_INT;
    /** The Constant EXAMPLE_LONG. */
    public static final long EXAMPLE_LONG = Long.MAX_VALUE;
    /** The Constant EXAMPLE_LONG_BOXED. */
    public static final Long EXAMPLE_LONG_BOXED = ReflectionHelper.EXAMPLE_LONG;
    /** The Constant EXAMPLE_BYTE. */
    public static final byte EXAMPLE_BYTE = Byte.MAX_VALUE;
    /** The Constant EXAMPLE_BYTE_BOXED. */
    public static final Byte EXAMPLE_BYTE_BOXED = ReflectionHelper.EXAMPLE_BYTE;
    /** The Constant EXAMPLE_SHORT. */
    public static final short EXAMPLE_SHORT = Short.MAX_VALUE;
    /** The Constant EXAMPLE_SHORT_BOXED. */
    public static final Short EXAMPLE_SHORT_BOXED = ReflectionHelper.EXAMPLE_SHORT;
    /** The Constant EXAMPLE_BOOL. */
    public static final boolean EXAMPLE_BOOL = Boolean.FALSE;
    /** The Constant EXAMPLE_BOOL_BOXED. */
    public static final Boolean EXAMPLE_BOOL_BOXED = ReflectionHelper.EXAMPLE_BOOL;

    /** The Constant EXAMPLE_URI. */
    public static final URI EXAMPLE_URI = URI.create("http://host:port/path/to/resource");

    /** The Constant EXAMPLE_DATE. */
    public static final Date EXAMPLE_DATE = new Date();

    /** The Constant EXAMPLE_UUID. */
    public static final UUID EXAMPLE_UUID = UUID.randomUUID();

    /** The Constant EXAMPLE_BIG_INTEGER. */
    public static final BigInteger EXAMPLE_BIG_INTEGER = BigInteger.ZERO;

    /**
     * Arguments in order: exception class name, owning class name, field name, field type name.
     */
    private static final String EXCEPTION_WARNING_MSG_FORMAT = "Example autogen encountered %s and failed to make %s.%s which is a %s";

    private static final RestLogger LOGGER = new RestLogger(
            ReflectionHelper.class, "ReflectionHelper");

    /**
     * Make example state.
     *
     * @param <T>
     *            the generic type
     * @param type
     *            the type
     * @return the t
     * @result the new state
     * @throws IllegalAccessException
     *             the illegal access exception
     * @throws IllegalArgumentException
     *             the illegal argument exception
     * @throws InstantiationException
     *             the instantiation exception
     */
    @SuppressWarnings("unchecked")
    public static final <T extends RestWorkerState> T makeExampleState(
                                                                               Class<?> type)
            throws InstantiationException, IllegalAccessException,
            IllegalArgumentException {
        // Starts the recursion with an empty cycle set. The result can be null, for example when
        // the class has no public constructor. The unchecked cast means a T that does not match
        // type only fails where the caller assigns the result.
        return (T) makeExampleState(type, new HashSet<Entry<Class<?>, Class<?>>>());
    }

    /**
     * Recursive worker that returns Object because it also builds nested field values, which need
     * not be RestWorkerState. On return the cycle set is back to its entry contents, except on the
     * no-constructor path.
     */
    @SuppressWarnings("unchecked")
    private static final Object makeExampleState(
                                                 Class<?> type,
                                                 HashSet<Entry<Class<?>, Class<?>>> parents)
            throws InstantiationException, IllegalAccessException,
            IllegalArgumentException {
        // A null second element marks a plain object entry, keeping it distinct in the shared set
        // from array entries (array type, component type) and collection entries (collection type,
        // element type).
        Entry<Class<?>, Class<?>> completeType = new SimpleEntry<Class<?>, Class<?>>(type, null);

        // make this check to prevent infinite loops
        if (parents.contains(completeType)) {
            // The type is already being built higher up the chain. For example, if A has a field
            // of type B and B has a field of type A, the inner A field gets null instead of
            // recursing forever.
            return null;
        }
        // add the current type
        parents.add(completeType);

        // Base types come from fixed constants and are never constructed, so a String or Integer
        // is shared rather than created per field.
        if (isBaseType(type)) {
            Object objBaseType = makeBaseExampleType(type);
            // remove the type again - attempting to keep memory usage as
            // minimal as possible
            parents.remove(completeType);
            return objBaseType;
        } else if (type.isEnum()) {
            // First declared constant; throws IllegalArgumentException for an enum with no
            // constants.
            Object enumEntry = locateEnumEntry(type);
            // remove the type again - attempting to keep memory usage as
            // minimal as possible
            parents.remove(completeType);
            return enumEntry;
        } else {
            // could be a basic type, complex type, something unknown such as an interface or abstract class
            // if constructors is null or empty, then we will not be able to instantiate - that means invalid
            // bean type
            Constructor<?>[] constructors = type.getConstructors();
            // getConstructors counts only public constructors, so interfaces and classes with only
            // non-public constructors end here.
            if ((constructors == null) || (constructors.length == 0)) {
                // this is a failure case - fail here?
                LOGGER.fineFmt("Example autogen encountered an unknown case type (%s) with no constructors",
                        type.getName());
                return null;
            }
            // Needs a public no-arg constructor; a class whose public constructors all take
            // arguments throws InstantiationException here, which propagates to the caller.
            Object instanceOfType = type.newInstance();
            if (instanceOfType == null) {
                return null;
            }

            // this pulls all the public fields (inherited included)
            Field[] typePublicFields = type.getFields();
            // Names, not Field objects, are recorded, so the non-public walk skips any declared
            // field that shares a name with a public one.
            Set<String> typePublicFieldNames = new HashSet<String>();

            for (Field f : typePublicFields) {
                int fieldModifierBitmask = f.getModifiers();

                // Final fields are not written, static fields would change every instance, and
                // transient fields are left at their constructor values.
                if (Modifier.isFinal(fieldModifierBitmask) ||
                        Modifier.isTransient(fieldModifierBitmask) ||
                        Modifier.isStatic(fieldModifierBitmask)) {
                    continue;
                }
                // make sure we know the names of the public fields
                // so we can skip them when fetching
                // the non-public fields
                typePublicFieldNames.add(f.getName());

                // set the field
                setField(instanceOfType, f, parents);
            }

            // now pull all the non-public fields
            // pulling the fields one by one back in the hierarchy until we get
            // out of RestWorkerState
            // this function will be invoked recursively
            makeNonPublicFields(type, instanceOfType, typePublicFieldNames,
                    parents);

            // remove the type again - attempting to keep memory usage as
            // minimal as possible
            parents.remove(completeType);

            return instanceOfType;
        }
    }

    /**
     * Walks declared fields of type, then its superclasses in turn, and writes every non-public,
     * non-final, non-static, non-transient field onto the single instance. The walk stops before
     * Object and RestWorkerState, so non-public fields declared on those two classes are never
     * filled.
     */
    private static final void makeNonPublicFields(Class<?> type,
                                                  Object instanceOfType,
                                                  Set<String> typePublicFieldNames,
                                                  HashSet<Entry<Class<?>, Class<?>>> parents)
            throws InstantiationException, IllegalArgumentException, IllegalAccessException,
            SecurityException {
        Field[] typeDeclaredFields = type.getDeclaredFields();

        for (Field df : typeDeclaredFields) {
            int fieldModifierBitmask = df.getModifiers();

            if (typePublicFieldNames.contains(df.getName())) {
                // public fields are already handled
                continue;
            } else if (Modifier.isFinal(fieldModifierBitmask) ||
                    Modifier.isTransient(fieldModifierBitmask) ||
                    Modifier.isStatic(fieldModifierBitmask)) {
                continue;
            }

            // Needed so private and protected fields can be written; this may throw
            // SecurityException where reflection access is restricted.
            df.setAccessible(true);
            setField(instanceOfType, df, parents);
        }

        Class<?> inheritedType = type.getSuperclass();
        if ((inheritedType != null) &&
                (!inheritedType.equals(Object.class)) &&
                (!inheritedType.equals(RestWorkerState.class))) {
            // Same instance and same name set, so subclass and superclass fields all land on one
            // object.
            makeNonPublicFields(inheritedType, instanceOfType,
                    typePublicFieldNames, parents);
        }

    }

    /**
     * Picks a filler by field type in a fixed order: base type, enum, array, Collection, Map, then
     * any other class. Map fields are only logged and keep whatever the constructor set.
     */
    private static final void setField(Object parentObj,
                                       Field f,
                                       HashSet<Entry<Class<?>, Class<?>>> parents)
            throws InstantiationException, IllegalArgumentException, IllegalAccessException,
            SecurityException {
        Class<?> fieldType = f.getType();
        if (isBaseType(fieldType)) {
            f.set(parentObj, makeBaseExampleType(fieldType));
        } else if (fieldType.isEnum()) {
            f.set(parentObj, locateEnumEntry(fieldType));
        } else if (fieldType.isArray()) {
            // Arrays always get two elements.
            setArrayField(parentObj, f, parents, 2);
        } else if (Collection.class.isAssignableFrom(fieldType)) {
            setCollectionField(parentObj, f, parents);
        } else if (Map.class.isAssignableFrom(fieldType)) {
            LOGGER.fineFmt("Example autogen encountered a Map (%s) on %s.%s - Map is not expected to be in any RestWorkerState and is therefore unsupported",
                    fieldType.getName(), parentObj.getClass().getName(), f.getName());
        } else {
            // These types cannot be built through a constructor, so the field keeps its
            // constructor value.
            if ((fieldType == void.class) ||
                    (fieldType == Object.class) ||
                    (fieldType.isInterface()) ||
                    (fieldType.isAnonymousClass()) ||
                    (fieldType.isSynthetic()) ||
                    (fieldType.isAnnotation())) {
                // we can not do anything with interfaces, anonymous classes,
                // etc.
                return;
            }

            // A failing nested build is logged with the owning class, the field and its type. It
            // is then rethrown, so the whole makeExampleState call fails instead of returning a
            // half-filled object.
            try {
                // try to initialize the field
                f.set(parentObj, makeExampleState(fieldType, parents));
            } catch (InstantiationException ie) {
                LOGGER.warningFmt(EXCEPTION_WARNING_MSG_FORMAT,
                        ie.getClass().getName(),
                        parentObj.getClass().getName(), f.getName(),
                        fieldType.getName());
                throw ie;
            } catch (IllegalAccessException iae) {
                LOGGER.warningFmt(EXCEPTION_WARNING_MSG_FORMAT,
                        iae.getClass().getName(),
                        parentObj.getClass().getName(), f.getName(),
                        fieldType.getName());
                throw iae;
            } catch (IllegalArgumentException iarg) {
                LOGGER.warningFmt(EXCEPTION_WARNING_MSG_FORMAT,
                        iarg.getClass().getName(),
                        parentObj.getClass().getName(), f.getName(),
                        fieldType.getName());
                throw iarg;
            }
        }
    }

    /**
     * Fills an array field with length copies of one example element. For example, a String[]
     * field becomes {"example string", "example string"}, and both slots of an object array hold
     * the same instance.
     */
    private static final void setArrayField(
                                            Object parentObj,
                                            Field arrayField,
                                            HashSet<Entry<Class<?>, Class<?>>> parents,
                                            int length) throws IllegalArgumentException,
            InstantiationException, IllegalAccessException {
        Class<?> arrayType = arrayField.getType();
        Class<?> compType = arrayType.getComponentType();

        // get array of specified length
        Object arrObj = Array.newInstance(compType, length);
        // The cycle key pairs the array type with its component type, so a class holding an array
        // of itself stops after one level.
        Entry<Class<?>, Class<?>> completeType = new SimpleEntry<Class<?>, Class<?>>(arrayType, compType);

        // make this check to prevent infinite loop
        if (parents.contains(completeType)) {
            // On a cycle the freshly created array is discarded and the field keeps its
            // constructor value.
            return;
        }

        // add the current type
        parents.add(completeType);

        // get example component
        Object valObj = makeExampleState(compType, parents);

        // populate the array with the example instance
        for (int i = 0; i < length; i++) {
            Array.set(arrObj, i, valObj);
        }

        // set the field
        arrayField.set(parentObj, arrObj);

        // remove the current type
        parents.remove(completeType);
    }

    /**
     * Fills a Collection field with example items of its declared element type. A Set-typed field
     * gets a HashSet with one item, and a List-typed field gets an ArrayList holding the same item
     * twice. Any other collection field, including one declared as plain Collection, is left
     * unset.
     */
    private static final void setCollectionField(
                                                 Object parentObj,
                                                 Field collField,
                                                 HashSet<Entry<Class<?>, Class<?>>> parents)
            throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Class<?> collType = collField.getType();
        Class<?> actualType = null;
        // Default item used when no single concrete element type can be read, such as a raw List
        // or a List<?>.
        Object itemToAdd = ReflectionHelper.EXAMPLE_STRING;

        // try to extract the template type from generics
        Type genericType = collField.getGenericType();
        if ((genericType != null) &&
                (genericType instanceof ParameterizedType)) {
            // isolate the single item type if available
            ParameterizedType pType = (ParameterizedType) genericType;
            Type[] argTypes = pType.getActualTypeArguments();
            // Only a plain Class argument is used. Wildcards, type variables and nested generics
            // such as List<List<String>> fall back to the example string.
            if ((argTypes != null) && (argTypes.length == 1) &&
                    (argTypes[0] instanceof Class)) {
                actualType = (Class<?>) argTypes[0];
            }
        }

        // make extra sure we avoid infinite loops when
        // there are cyclic references
        // using the combination of the collection type and the actual type
        // TODO: nested collection types can fool this logic, but the
        // stack size for the
        // parent chain is limited anyway.
        Entry<Class<?>, Class<?>> completeType = new SimpleEntry<Class<?>, Class<?>>(
                collType, actualType);

        // make this check to prevent infinite loop
        if (parents.contains(completeType)) {
            // Cycle detected: the field keeps its constructor value.
            return;
        }

        // create an example type if we were able to get one
        if (actualType != null) {
            // add the current type
            parents.add(completeType);

            // May be null when the element type is already on the cycle chain, in which case the
            // collection holds a single null.
            itemToAdd = makeExampleState(actualType, parents);
            parents.remove(completeType);
        }

        // now we have an example item - set it to our collection
        // prefer Set > List if the field is somehow both
        // linking to superclasses is problematic here
        if (Set.class.isAssignableFrom(collType)) {
            // Set is tested before List, so a type implementing both gets the one-item HashSet.
            Collection setObj = new HashSet();
            setObj.add(itemToAdd);
            collField.set(parentObj, setObj);
        } else if (List.class.isAssignableFrom(collType)) {
            Collection listObj = new ArrayList();
            listObj.add(itemToAdd);
            // The list holds the same reference twice, not two separate objects.
            listObj.add(itemToAdd);
            collField.set(parentObj, listObj);
        }
    }

    /**
     * Locate enum entry - returns the first entry in the list of possible enum
     * values.
     *
     * @param enumType
     *            the enum type
     * @return the first enum constant, or null if enumType is not an enum
     * @throws IllegalArgumentException
     *             if the enum has no constants
     */
    public static final Enum<?> locateEnumEntry(Class<?> enumType) throws IllegalArgumentException {
        // A null or non-enum class yields null rather than an exception.
        if ((enumType == null) || (!enumType.isEnum())) {
            return null;
        }
        if ((enumType.getEnumConstants() == null) ||
                (enumType.getEnumConstants().length == 0)) {
            String msg = String.format("Example autogen encountered an enum (%s) with no defined members",
                    enumType.getName());
            LOGGER.warning(msg);
            throw new IllegalArgumentException(msg);
        }

        // getEnumConstants is in declaration order, so this is the first constant written in the
        // enum.
        return (Enum<?>) enumType.getEnumConstants()[0];
    }

    /**
     * Checks if is base type.
     *
     * @param type
     *            the type
     * @return true, if is base type
     */
    public static final boolean isBaseType(Class<?> type) {
        // Must list exactly the types that makeBaseExampleType handles. A type reported here but
        // missing there would have its field set to null.
        return type == boolean.class || type == Boolean.class ||
                type == byte.class || type == Byte.class ||
                type == char.class || type == Character.class ||
                type == short.class || type == Short.class ||
                type == int.class || type == Integer.class ||
                type == long.class || type == Long.class ||
                type == float.class || type == Float.class ||
                type == double.class || type == Double.class ||
                type == String.class ||
                type == URI.class ||
                type == Date.class ||
                type == UUID.class ||
                type == BigInteger.class;
    }

    /**
     * Make base example type.
     *
     * @param type
     *            the type
     * @return the object
     */
    public static final Object makeBaseExampleType(Class<?> type) {
        // Null is returned both for a null type and for any type outside the base set.
        if (type == null) {
            return null;
        }
        if (type == boolean.class) {
            // Primitive constants are autoboxed to Object; Field.set unboxes them again when
            // writing a primitive field.
            return EXAMPLE_BOOL;
        } else if (type == Boolean.class) {
            return EXAMPLE_BOOL_BOXED;
        } else if (type == byte.class) {
            return EXAMPLE_BYTE;
        } else if (type == Byte.class) {
            return EXAMPLE_BYTE_BOXED;
        } else if (type == char.class) {
            return EXAMPLE_CHAR;
        } else if (type == Character.class) {
            return EXAMPLE_CHAR_BOXED;
        } else if (type == short.class) {
            return EXAMPLE_SHORT;
        } else if (type == Short.class) {
            return EXAMPLE_SHORT_BOXED;
        } else if (type == int.class) {
            return EXAMPLE_INT;
        } else if (type == Integer.class) {
            return EXAMPLE_INT_BOXED;
        } else if (type == long.class) {
            return EXAMPLE_LONG;
        } else if (type == Long.class) {
            return EXAMPLE_LONG_BOXED;
        } else if (type == float.class) {
            return EXAMPLE_FLOAT;
        } else if (type == Float.class) {
            return EXAMPLE_FLOAT_BOXED;
        } else if (type == double.class) {
            return EXAMPLE_DOUBLE;
        } else if (type == Double.class) {
            return EXAMPLE_DOUBLE_BOXED;
        } else if (type == String.class) {
            return EXAMPLE_STRING;
        } else if (type == URI.class) {
            return EXAMPLE_URI;
        } else if (type == Date.class) {
            return EXAMPLE_DATE;
        } else if (type == UUID.class) {
            return EXAMPLE_UUID;
        } else if (type == BigInteger.class) {
            return EXAMPLE_BIG_INTEGER;
        } else {
            return null;
        }
    }

    /**
     * get the type stored by a collection.  given an object that has an "items" field of type Collection, return
     * the Class of one object in the collection.
     *
     * @param obj container instance on which to perform get.
     * @return Class of a single object in the collection, or null if obj doesn't have a non-empty collection named
     * "items".
     */
    public static Class<?> getCollectionItemType(Object obj) throws Exception {
        // getFields returns only public fields, inherited ones included. The first public
        // Collection field named items that is non-empty decides the result.
        Field[] typePublicFields = obj.getClass().getFields();

        for (Field f : typePublicFields) {
            Class<?> fieldType = f.getType();
            if (f.getName().equals("items") && Collection.class.isAssignableFrom(fieldType)) {
                @SuppressWarnings("unchecked")
                Collection<Object> item = (Collection<Object>) f.get(obj);
                if (item.size() > 0) {
                    // Class of the element that comes first in iteration order, which is the
                    // runtime class and may be a subclass of the declared element type.
                    return item.toArray()[0].getClass();
                }
            }
        }

        return null;
    }

    /**
     * get list of all fields in class, including inherited members.
     *
     * @param clazz class to search
     * @return declared fields of the class and all its superclasses
     */
    public static List<Field> getAllFields(Class clazz) {
        // Fields are listed subclass first. They include private and static ones, and a field
        // hidden by a same-named subclass field appears once per declaring class.
        List<Field> fields = new ArrayList<Field>();

        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            // The recursion ends after Object, whose getSuperclass returns null.
            fields.addAll(getAllFields(superClass));
        }

        return fields;
    }

    /**
     * get map of annotations and the fields that they annotate from the given class.  if a field
     * is annotated with multiple annotations, it will be included in multiple lists in the
     * map.
     *
     * @param clazz             class to search, including members inherited from superclasses.
     * @param annotationTypes   types of annotations on which to search
     * @return                  map of annotation class to matching fields
     */
    public static Map<Class<?>, List<Field>> getFieldsPerAnnotation(
            Class<?> clazz,
            List<Class<? extends Annotation>> annotationTypes) {

        // Every requested annotation gets an entry, even one with an empty list, so callers can
        // look up any of them without a null check.
        HashMap<Class<?>, List<Field>> fieldsPerAnnotation = new HashMap<Class<?>, List<Field>>();

        List<Field> fields = getAllFields(clazz);
        for (Field f : fields) {
            // make the field accessible before continuing
            if (!f.isAccessible()) {
                // Side effect: every returned field is left accessible, so callers can read and
                // write private fields through it.
                f.setAccessible(true);
            }

            for (Class<? extends Annotation> annotationClass : annotationTypes) {
                List<Field> fieldsForAnnotation = fieldsPerAnnotation.get(annotationClass);

                if (fieldsForAnnotation == null) {
                    fieldsForAnnotation = new ArrayList<Field>();
                    fieldsPerAnnotation.put(annotationClass, fieldsForAnnotation);
                }

                // A field carrying several requested annotations is added to each of their lists.
                if (f.isAnnotationPresent(annotationClass)) {
                    fieldsForAnnotation.add(f);
                }
            }
        }

        return fieldsPerAnnotation;
    }

    /**
     * find the primary key and natural key fields.  given a RestWorkerState class, which may be annotated to indicate the primary and
     * natural key fields, find the primary and natural key fields.  return the primary key field.  fill in naturalKeyFields
     * with natural key fields.
     *
     * @param clazz         class to search
     * @param naturalKeyFields cache to fill with natural key fields
     * @return primary key field.
     * @exception IllegalStateException necessary annotations not found or found too many times.
     */
    public static Field getPrimaryAndNaturalKeyFields(Class<?> clazz, List<Field> naturalKeyFields) {
        List<Class<? extends Annotation>> annotations = new ArrayList<Class<? extends Annotation>>();
        annotations.add(RestWorkerStatePrimaryKey.class);
        annotations.add(RestWorkerStateNaturalKey.class);

        // Both annotation types always get a list, so both lookups below return non-null lists.
        Map<Class<?>, List<Field>> fieldsPerAnnotation = getFieldsPerAnnotation(clazz, annotations);

        // get primary key field
        Field primaryKeyField = null;
        List<Field> primaryKeyFields = fieldsPerAnnotation.get(RestWorkerStatePrimaryKey.class);
        List<Field> nKeyFields = fieldsPerAnnotation.get(RestWorkerStateNaturalKey.class);

        // Exactly one primary key field is required: two or more throw here, and none throws in
        // the else branch.
        if ((primaryKeyFields != null) && (primaryKeyFields.size() > 1)) {
            // if more than one primary key is found, it is an error condition
            throw new IllegalStateException("cannot have more than one primary key field");
        } else if ((primaryKeyFields != null) && !primaryKeyFields.isEmpty()) {
            primaryKeyField = primaryKeyFields.get(0);

            // With no natural key annotations the primary key field also serves as the natural
            // key. For example, a class with only a primary key on id returns id and adds id to
            // naturalKeyFields.
            if (nKeyFields.size() == 0) {
                nKeyFields.add(primaryKeyField);
            }

            // Fields are appended, so anything already in the caller's list is kept.
            naturalKeyFields.addAll(nKeyFields);
        } else {
            throw new IllegalStateException("must have a primary key field");
        }

        return primaryKeyField;
    }

    /**
     * sets the field "fieldName" to the value of "fieldValue" on the instance named by object.
     *
     * @param object         instance whose field will be set.
     * @param fieldName             name of the field to set
     * @param fieldValue     value to which to set the field.
     */
    public static final void setField(Object object, String fieldName, String fieldValue)
            throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        // A null name is rejected up front with a clear message instead of failing inside the
        // reflection lookup.
        if (fieldName == null) {
            throw new IllegalArgumentException("Field name can not be null");
        }
        Field aField;
        // getDeclaredField searches only the object's own runtime class, not its superclasses. No
        // setAccessible call is made, so a private field throws IllegalAccessException. The field
        // must accept a String value.
        aField = object.getClass().getDeclaredField(fieldName);
        aField.set(object, fieldValue);
    }

}
