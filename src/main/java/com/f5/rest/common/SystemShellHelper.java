package com.f5.rest.common;

import com.f5.rest.workers.storage.StorageUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Helper class for managing Shell commands on the server. Use execute to run a command either asynchronously or synchronously returning
 * the process and result or an error message.
 */
public class SystemShellHelper {

  private static final Logger LOGGER = Logger.getLogger(SystemShellHelper.class.getSimpleName());

  public static final int SUCCESS_CODE = 0;
  public static final int ERROR_CODE = -1;

  public static class ProgramExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public String command;
    public CommandState result;

    public ProgramExecutionException(String cmd, CommandState res) {
      // The message never includes a stack trace; the cause is res.error, which is set only when
      // execution itself threw.
      super(describeResult(cmd, res, false), res.error);
      this.command = cmd;
      this.result = res;
    }
  }

  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public static class CommandState {
    public Process process;
    public Throwable error;
    public int errorCode;
    public String stdIn;
    public String stdError;
    public String stdOutput;
    public String commandStr;
    public String workingDir;
  }

  /**
   * Execute a command without waiting for execution to complete.
   * <p>
   * Similar to:
   *
   * <pre>
   * $ somecommand &
   * </pre>
   */
  public static CommandState executeNonBlocking(String command) {
    return execute(command, false, null);
  }

  /**
   * Execute a command and wait for the command to complete.
   * <p>
   * Similar to:
   *
   * <pre>
   * $ somecommand ; wait
   * </pre>
   */
  public static CommandState execute(String command) {
    return execute(command, true, null);
  }

  /**
   * Execute a command and optionally wait for the command to complete.
   * <p>
   * When wait is true Similar to:
   *
   * <pre>
   * $ somecommand ; wait
   * </pre>
   * <p>
   * else
   *
   * <pre>
   * $ somecommand &
   * </pre>
   */
  public static CommandState execute(String command, boolean wait) {
    return execute(command, wait, null);
  }

  /**
   * Execute a command in the given working directory and optionally wait for the command to complete.
   * <p>
   * When wait is true, similar to:
   *
   * <pre>
   * $ somecommand ; wait
   * </pre>
   *
   * else
   *
   * <pre>
   * $ somecommand &
   * </pre>
   */
  public static CommandState execute(String command, boolean wait, String workingDir) {
    return execute(command, null, wait, workingDir);
  }

  /**
   * Execute a command through /bin/sh. Will write stdIn to command's standard input. Will wait for command to finish if wait is true.
   * <p>
   * Similar to
   *
   * <pre>
   * echo stdIn | somecommand
   * </pre>
   */
  public static CommandState execute(String command, String stdIn, boolean wait, String workingDir) {
    // The whole string is interpreted by /bin/sh, not bash as in ShellExecutor.
    return executeDirect(new String[] { "/bin/sh", "-c", command }, stdIn, wait, workingDir);
  }

  /**
   * Execute the given command, waiting for completion and capturing its output. See
   * {@link #executeDirect(String[], String, boolean, String)}.
   */
  public static CommandState executeDirect(String[] command) {
    return executeDirect(command, null, true, null);
  }

  /**
   * Execute the given command, optionally waiting for completion and capturing its output. See
   * {@link #executeDirect(String[], String, boolean, String)}.
   */
  public static CommandState executeDirect(String[] command, boolean wait) {
    return executeDirect(command, null, wait, null);
  }

  /**
   * Execute a command in the given working directory and optionally wait for the command to complete. The error stream is merged into
   * the output; on a zero exit code the output is stored in stdOutput, otherwise in stdError.
   * @param command Must be a valid OS command; the first element of the array is the name of the command to run; each element is an
   *          argument for the command
   */
  public static CommandState executeDirect(String[] command, String stdIn, boolean wait, String workingDir) {
    // stdIn is masked as "***" so its content never reaches the log.
    LOGGER.finest(String.format("Starting shell execute wait[%b] dir[%s] command[%s] stdIn[%s]", wait, workingDir,
                                Arrays.toString(command), stdIn == null ? null : "***"));
    CommandState result = new CommandState();
    result.commandStr = Arrays.toString(command);
    result.workingDir = workingDir;
    result.stdIn = stdIn;
    try {
      ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));

      // With stderr merged, a failing command's stderr text ends up in stdError together with its
      // stdout.
      builder = builder.redirectErrorStream(true);

      if (null != workingDir) {
        builder = builder.directory(new File(workingDir));
      } else {
        // A null directory means the child inherits the working directory of the Java process.
        builder = builder.directory(null);
      }

      result.process = builder.start();
      HandleProcessIO handleProcess = new HandleProcessIO(result.commandStr, result.process, result.stdIn);
      // Standard input and output are handled on another thread so the command cannot block on a
      // full pipe while this thread waits.
      Future<?> handleProcessFuture = RestThreadManager.getBlockingPool().submit(handleProcess);

      if (wait) {
        result.errorCode = result.process.waitFor();

        // Waiting on the future makes handleProcess.output visible to this thread before it is
        // read.
        handleProcessFuture.get();

        // Exactly one of stdOutput and stdError receives the output; the other stays null.
        if (SUCCESS_CODE == result.errorCode) {
          result.stdOutput = handleProcess.output;
        } else {
          result.stdError = handleProcess.output;
        }
      } else {
        // exitValue throws an IllegalThreadStateException if the command has not exited yet
        try {
          // When the process is still running, errorCode keeps its default 0 (SUCCESS_CODE), and
          // the output read in the background is never stored in the result.
          result.errorCode = result.process.exitValue();
          // TODO: Pull out the error output as well?
        } catch (IllegalThreadStateException ignore) {
          LOGGER.finest(String.format("Process: '%s' started OK.", result.commandStr));
        }
      }
    } catch (Throwable t) {
      LOGGER.severe("Command failed: " + result.commandStr);
      LOGGER.finest("Exception message was: " + RestHelper.throwableStackToString(t));
      result.error = t;
      result.errorCode = ERROR_CODE;
      // May be null when the throwable carries no message.
      result.stdError = t.getMessage();
    }
    LOGGER.finest(String.format("Finished shell execute command[%s] code[%d]", result.commandStr, result.errorCode));
    return result;
  }

  /**
   * Generate a human-readable message describing the state of the execution result, including a stack trace for
   * {@link #ERROR_CODE} (full failure)
   */
  public static String describeResult(String command, CommandState result) {
    return describeResult(command, result, true);
  }

  /**
   * Generate a human-readable message describing the state of the execution result. Optionally include a stack trace for
   * {@link #ERROR_CODE} (full failure)
   */
  public static String describeResult(String command, CommandState result, boolean includeStack) {
    StringBuilder message = new StringBuilder();
    // A null command is left out of the message.
    String commandStr = command == null ? "" : ": " + command;

    if (result.errorCode == SUCCESS_CODE) {
      message.append("Command succeeded").append(commandStr).append("\nStdout: ").append(result.stdOutput);
    } else {
      message.append("Command failed").append(commandStr);

      // An ERROR_CODE result has no exit status worth showing; without the stack only "Command
      // failed" is produced.
      if (result.errorCode == ERROR_CODE) {
        if (includeStack) {
          message.append("\nException: ").append(RestHelper.throwableStackToString(result.error));
        }
      } else {
        message.append("\nExit code: ").append(result.errorCode).append("\nStderr: ").append(result.stdError);
      }
    }

    return message.toString();
  }

  /**
   * Throw a ProgramExecutionException if result.errorCode != 0. Returns normally if errorCode is 0.
   */
  public static void checkResult(String command, CommandState result) throws ProgramExecutionException {
    // A non-blocking result for a command still running has errorCode 0 and passes.
    if (result.errorCode != SUCCESS_CODE) {
      throw new ProgramExecutionException(command, result);
    }
  }

  /**
   * Execute the command synchronously. Throw a ProgramExecutionException if result.errorCode != 0. Returns normally if errorCode is 0.
   */
  public static void checkedExecute(String command) throws ProgramExecutionException {
    checkResult(command, execute(command));
  }

  /**
   * Execute the command synchronously in the given working directory. Throw a ProgramExecutionException if result.errorCode != 0.
   * Returns normally if errorCode is 0.
   */
  public static void checkedExecute(String command, String workingDir) throws ProgramExecutionException {
    checkResult(command, execute(command, true, workingDir));
  }

  /**
   * Read all of the given input stream into a String, one byte per character.
   */
  public static String readInputStream(InputStream input) throws IOException {
    StringBuilder builder = new StringBuilder();

    int c;
    // Each byte becomes the char with the same value (0 to 255). A multi-byte character is split:
    // UTF-8 "é" (0xC3 0xA9) turns into the two chars "Ã©".
    while ((c = input.read()) != -1) {
      builder.append((char) c);
    }
    return builder.toString();
  }

  /**
   * Writes stdin to and reads the merged output of the given process in a separate thread, so that the process does not block on a
   * full pipe. Closes all process streams when done.
   */
  static class HandleProcessIO implements Runnable {
    final Process process;

    String output;
    String stdIn;

    HandleProcessIO(String cmd, Process process, String stdIn) {
      this.process = process;
      this.stdIn = stdIn;
    }

    @Override
    public void run() {
      BufferedWriter write = null;

      try {
        // Null or empty stdIn writes nothing, and standard input stays open until the finally
        // block.
        if (stdIn != null && stdIn.length() > 0) {
          LOGGER.finest("Starting writing handling.");
          write = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
          write.write(stdIn);
          // All input is written and closed before any output is read, so the command sees end of
          // input. Nulling the writer keeps the finally block from closing it twice.
          write.close();
          write = null;
        }

        LOGGER.finest("Starting reading handling.");
        output = readInputStream(process.getInputStream());
        LOGGER.finest("Ending IO handling.");
      } catch (Throwable t) {
        // Failures are only logged. output may then be null or stay unset, so the caller's
        // stdOutput or stdError ends up null.
        LOGGER.severe("Failed to process command IO:" + t.getCause());
        LOGGER.severe(RestHelper.throwableStackToString(t));
      } finally {
        // Closes the writer if writing failed partway.
        StorageUtils.quietClose(write);

        try {
          process.getInputStream().close();
        } catch (Throwable ignore) {
        }

        try {
          process.getOutputStream().close();
        } catch (Throwable ignore) {
        }

        try {
          process.getErrorStream().close();
        } catch (Throwable ignore) {
        }
      }
    }
  }
}
