/*
 * Runs one iControl task on a worker thread and reports the result through the operation's
 * completion handler. run calls the task first and then completed. Any throwable from either step
 * is logged and passed to failed, wrapped in an Exception. A throwable from failed itself is only
 * logged, so nothing escapes run. A null completion skips both callbacks.
 */
package com.f5.rest.icontrol;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes iControl far away...
 *
 */
public class IControlRunnable implements Runnable {

    private static final Logger logger = Logger.getLogger(IControlRunnable.class.getName());

    private final IControlOperation operation;
    private final Interfaces interfaces;
    private final IControlTask task;

    public IControlRunnable(final IControlOperation operation, final Interfaces interfaces, final IControlTask task) {
        this.operation = operation;
        this.interfaces = interfaces;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.execute(operation, interfaces);

            if (null != operation.getCompletion()) {
                operation.getCompletion().completed(operation);
            }

        } catch (Throwable t) {
            // completed runs inside the same try, so if it throws, failed is also called for the
            // same operation.
            final String taskClass = (null == task) ? "task was null!" : task.getClass().getSimpleName();

            logErrorMsg(t, taskClass);
            try {
                if (null != operation.getCompletion()) {
                    operation.getCompletion().failed(new Exception(t), operation);
                }
            } catch (Throwable e) {
                //Catch everything of type throwable/exception here and continue on
                logErrorMsg(e, taskClass);

            }
        }
    }

    private void logErrorMsg(final Throwable t, final String taskClass) {
        // A null message becomes "(cause was null)". A message equal to that exact literal is
        // swapped for "Connection failure!". Example log line: "(iControl execution)
        // IOException[Connection failure!]: MyTask".
        String msg = (null == t.getMessage()) ? "(cause was null)" : t.getMessage();
        if (msg.equals("(0)null")) {
            msg = "Connection failure!";
        }
        logger.log(Level.SEVERE,
                String.format("(iControl execution) %s[%s]: %s", t.getClass().getSimpleName(), msg, taskClass));
        // The full stack trace is only written at FINE level, so it shows up only when that level
        // is enabled.
        logger.log(Level.FINE, String.format("%s -> %s", taskClass, RestHelper.throwableStackToString(t)));
    }
}
