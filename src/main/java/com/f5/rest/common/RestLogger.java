/*
 * Extends the standard Logger so that every record is run through String.format, tagged with a
 * short source label and the calling method, and printed by RestLogRecordFormatter. Construction
 * registers the logger with the LogManager, chains it under the standard logger for the class, and
 * sets the shared formatter on the handlers of that logger's parent. The level-named methods pass
 * their text through a %s format and the Fmt variants pass real arguments, so formatting happens
 * in one place, logSafely.
 */
package com.f5.rest.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class RestLogger extends Logger {

    /**
     * Source label written into every record: the short class name, prefixed by port and path when
     * an http URI is given.
     */
    private String nameAndUri;

    private static final RestLogRecordFormatter formatter = new RestLogRecordFormatter();

    public static String formatDateUTC(long dateTimeMilliseconds) {
        return formatter.format(dateTimeMilliseconds);
    }

    public RestLogger(Class<?> clazz, String uri) {
        this(clazz.getName(),uri, Logger.getLogger(clazz.getName()));
    }

    public RestLogger(String className, String uri, Logger baseLogger) {
        super(className, null);
        LogManager.getLogManager().addLogger(this);
        setParent(baseLogger);
        setUseParentHandlers(true);

        // Sets the formatter on the handlers of the base logger's parent, which changes the output
        // of any logger writing through those handlers.
        for (Handler h : baseLogger.getParent().getHandlers()) {
            h.setFormatter(formatter);
        }

        if (className.lastIndexOf(".") != -1) {
            className = className.substring(className.lastIndexOf(".") + 1);
        }

        if (uri != null && uri.startsWith("http")) {
            try {
                URI u = new URI(uri);
                nameAndUri = u.getPort() + u.getPath() + " " + className;
            } catch (URISyntaxException e) {
                nameAndUri = className;
            }
        } else {
            nameAndUri = className;
        }
    }

    @Override
    public void addHandler(Handler handler) {
        handler.setFormatter(formatter);
        super.addHandler(handler);
    }

    public Level getEffectiveLevel() {
        // Walks up the parent chain to the first explicitly set level and returns null if none is
        // set anywhere.
        Logger current = this;
        while (current != null) {
            Level level = current.getLevel();
            if (level != null)
                return level;
            current = current.getParent();
        }
        return null;
    }

    @Override
    public void log(LogRecord record) {
        // The caller is looked up here, so the stack depths in inferCaller are counted from this
        // method.
        inferCaller(record);
        logSafely(record, false);
    }

    private void logSafely(LogRecord record, boolean secondAttempt) {
        try {
            // The stored message is the format and the record parameters are its arguments. If
            // formatting or publishing throws, the message becomes the exception's stack trace,
            // the time is reset and one retry follows; a second failure is dropped.
            record.setMessage(String.format(record.getMessage(), record.getParameters()));
            super.log(record);
        } catch (Exception logEx) {
            if (secondAttempt) {
                return;
            }
            record.setMessage(String.format("logging exception occurred: %s", RestHelper.throwableStackToString(logEx)));
            record.setMillis(System.currentTimeMillis());
            logSafely(record, true);
        }
    }

    public void severeFmt(String format, Object... arguments) {
        // Without arguments the format goes through severe, which logs it under %s, so a stray %
        // as in 100% prints literally instead of making String.format fail.
        if (arguments == null || arguments.length == 0) {
            severe(format);
        } else {
            log(Level.SEVERE, format, arguments);
        }
    }

    public void severe(String msg) {
        log(Level.SEVERE, "%s", msg);
    }

    public void warningFmt(String format, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            warning(format);
        } else {
            log(Level.WARNING, format, arguments);
        }
    }

    public void warning(String msg) {
        log(Level.WARNING, "%s", msg);
    }

    public void infoFmt(String format, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            info(format);
        } else {
            log(Level.INFO, format, arguments);
        }
    }

    public void info(String msg) {
        log(Level.INFO, "%s", msg);
    }

    public void fineFmt(String format, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            fine(format);
        } else {
            log(Level.FINE, format, arguments);
        }
    }

    public void fine(String msg) {
        log(Level.FINE, "%s", msg);
    }

    public void finerFmt(String format, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            finer(format);
        } else {
            log(Level.FINER, format, arguments);
        }
    }

    public void finer(String msg) {
        log(Level.FINER, "%s", msg);
    }

    public void finestFmt(String format, Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            finest(format);
        } else {
            log(Level.FINEST, format, arguments);
        }
    }

    public void finest(String msg) {
        log(Level.FINEST, "%s", msg);
    }

    private void inferCaller(LogRecord record) {
        // Get the stack trace.
        StackTraceElement[] stack = (new Throwable()).getStackTrace();
        // Index 0 is this method, 1 is log, and 2 is whoever called log. Records built by a Logger
        // convenience method arrive through Logger frames, so index 2 then holds a Logger frame
        // and the real caller is taken three frames deeper.
        final int stackTraceIndexForOriginalCaller = 5;
        final int stackTraceIndexForOriginalCallerOnDirectLog = 2;
        StackTraceElement frame = stack[stackTraceIndexForOriginalCallerOnDirectLog];
        // When logged through a Logger convenience method, the original caller sits deeper in the stack.
        if (frame.getClassName().equals(Logger.class.getName())) {
            frame = stack[stackTraceIndexForOriginalCaller];
        }

        // The source class is the fixed label rather than the frame's class, so the formatter
        // prints the short name, plus port and path when present.
        record.setSourceClassName(this.nameAndUri);
        record.setSourceMethodName(frame.getMethodName());
    }
}
