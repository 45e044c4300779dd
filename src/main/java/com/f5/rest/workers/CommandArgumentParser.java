/*
 * Parses command-line arguments of the form --name=value into a static map and copies them into
 * public static fields of an application class that carry CommandArgument. parse(Class, String[])
 * first fills the map, then rejects any name that is not such a field, then sets each marked
 * field, converting the value to int, boolean, double or String. All state is static and shared by
 * the whole process, so values from earlier parse calls stay in the map. The getters throw until
 * parse has run at least once.
 */
package com.f5.rest.workers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Helper class for parsing command line along with getting
 * the associated value
 */
public class CommandArgumentParser {

    /**
     * Marks a public static field as settable from the command line. Runtime retention is needed
     * so getAnnotation can see the mark through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public static @interface CommandArgument {
    };

    ;

    private static final Logger LOGGER = Logger.getLogger(CommandArgumentParser.class.getName());
    public static final String ARGUMENT_PREFIX = "--";
    public static final String ARGUMENT_ASSIGNMENT = "=";

    /**
     * Shared by all callers. A later argument with the same name overwrites the earlier one, and
     * the code never clears entries.
     */
    private static final Map<String, String> argumentValuePairs = new HashMap<String, String>();
    private static boolean isParsed = false;

    /**
     * Parses the arguments and sets the matching static fields of appClass
     * that are annotated with CommandArgument.
     */
    public static void parse(Class<?> appClass, String[] args) {
        parse(args);
        checkArgs(appClass);

        // getFields returns only public fields, including inherited ones. field.set(null, ...)
        // works only for static fields, so an instance field throws, and the error is caught and
        // logged.
        for (Field field : appClass.getFields()) {
            CommandArgument argAnnotation = field.getAnnotation(CommandArgument.class);
            if (argAnnotation == null) {
                continue;
            }

            String value = validate(field.getName());
            // A marked field with no matching argument keeps its current value.
            if (value == null) {
                continue;
            }
            try {
                if (field.getType() == int.class) {
                    // A non-numeric value gives null. Setting null into an int field throws, which
                    // is caught and logged, and the field keeps its old value.
                    field.set(null, safeConvertToInteger(value));
                } else if (field.getType() == boolean.class) {
                    // Any text other than "true", ignoring case, becomes false.
                    field.set(null, safeConvertToBoolean(value));
                } else if (field.getType() == double.class) {
                    field.set(null, safeConvertToDouble(value));
                } else if (field.getType() == String.class) {
                    field.set(null, value);
                } else {
                 // If we get other types, we will log an error message
                    LOGGER.severe(String.format("Unsupported type %s for field %s",
                            field.getType().toString(),
                            field.getName()));
                }
            } catch (Exception e) {
                LOGGER.severe(String.format("Error setting field %s:%s", field.getName(), e.toString()));
            }
        }
    }


    /**
     * Example: "--port=8080" stores port → "8080", "--name=" stores name → "", and "--a=b=c"
     * splits at the first equals sign, giving a → "b=c". An argument without the prefix or without
     * "=" throws IllegalArgumentException. isParsed is already true by then, and arguments earlier
     * in the same call stay in the map.
     */
    public static void parse(String[] args) {
        isParsed = true;
        for (String arg : args) {
            // Argument must start with the prefix
            if (!arg.startsWith(ARGUMENT_PREFIX)) {
                throw new IllegalArgumentException("Arguments must start with " + ARGUMENT_PREFIX);
            }

            // Hunt for the equal sign that separates
            // the argument name from the value
            int spaceIndex = arg.indexOf(ARGUMENT_ASSIGNMENT);
            if (spaceIndex == -1) {
                throw new IllegalArgumentException("Arguments must be followed by an equals sign "
                        + "and a space:" + arg);
            }

            // Parse out the argument name and the value
            String argName = arg.substring(ARGUMENT_PREFIX.length(), spaceIndex);
            String value = (spaceIndex == arg.length() - 1) ? "" : arg.substring(spaceIndex + 1,
                    arg.length());

            argumentValuePairs.put(argName, value);
        }
    }

    private static void checkArgs(Class<?> appClass) {
        // Runs before any field is set, so one unknown name stops parsing with no field changed.
        for (String argumentName : argumentValuePairs.keySet()) {
            if (!isCommandArgumentField(argumentName, appClass)) {
                throw new IllegalArgumentException("Unknown Argument: " + argumentName);
            }
        }

    }

    /**
     * getField throws for a name that is not a public field. That case and a missing annotation
     * both count as an unknown argument.
     */
    private static boolean isCommandArgumentField(String name, Class<?> appClass) {
        Field field = null;
        CommandArgument argAnnotation = null;
        try {
            field = appClass.getField(name);
        } catch (Exception ex) {
            return false;
        }

        try {
            argAnnotation = field.getAnnotation(CommandArgument.class);
        } catch (Exception ex) {
            return false;
        }

        if (argAnnotation == null) {
            return false;
        }

        return true;

    }

    /**
     * Read-only view of the live map, so it also shows arguments added by later parse calls.
     */
    public static Map<String, String> getParsedArguments() {
        return Collections.unmodifiableMap(argumentValuePairs);
    }

    /**
     * Returns null both when the argument is absent and when its value is not an integer.
     */
    public static Integer getIntegerValueForArgument(String argumentName) {
        String value = validate(argumentName);

        // No argument could be found
        if (value == null) {
            return null;
        }

        // Convert the value, null if it is not a number
        return safeConvertToInteger(value);
    }

    public static String getValueForArgument(String argumentName) {
        String value = validate(argumentName);

        // No argument could be found
        if (value == null) {
            return null;
        }

        return value;
    }

    /**
     * Shared lookup used by the getters and by field setting. A null name, or any call before
     * parsing, throws; an unknown name returns null.
     */
    private static String validate(String argumentName) {
        // Check the parameters first
        if (argumentName == null) {
            throw new IllegalArgumentException("argumentName");
        }

        // If they attempted a retrieval before args
        // got parsed, this is certainly an error
        if (!isParsed) {
            throw new IllegalStateException("command arguments have not been parsed");
        }

        // Hunt for the value given the input argument name
        String value = argumentValuePairs.get(argumentName);
        return value;
    }

    /**
     * Integer.parseInt rejects empty text and values outside the int range, such as "3000000000",
     * so these give null.
     */
    public static Integer safeConvertToInteger(String argumentValue) {
        // Convert to int if we can
        try {
            return Integer.parseInt(argumentValue);
        } catch (Exception e) {
            // If we have an issue just return null
        }

        return null;
    }

    public static Boolean safeConvertToBoolean(String argumentValue) {
        // Convert to boolean if we can
        try {
            // Boolean.parseBoolean does not throw, so in practice this method does not return
            // null.
            return Boolean.parseBoolean(argumentValue);
        } catch (Exception e) {
            // If we have an issue just return null
        }

        return null;
    }

    public static Double safeConvertToDouble(String argumentValue) {
        // Convert to double if we can
        try {
            // Accepts forms such as "1e3"; text that cannot be parsed gives null.
            return Double.parseDouble(argumentValue);
        } catch (Exception e) {
            // If we have an issue just return null
        }

        return null;
    }
}
