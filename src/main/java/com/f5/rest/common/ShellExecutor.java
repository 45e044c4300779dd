package com.f5.rest.common;

import com.f5.rest.workers.ShellExecutionResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ShellExecutor launches an external process of a given shell script (using /bin/bash) and takes care of its termination, waiting for
 * it to finish and reading its output.
 */
public class ShellExecutor {

  /**
   * Default timeout value when not defined on constructor
   */
  public static final long DEFAULT_TIMEOUT = 1;

  /**
   * Default timeout unit when not defined on constructor
   */
  public static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.MINUTES;

  /**
   * Executor used for executing the provided command
   */
  public static final String EXECUTION_SHELL = "/bin/bash";

  /**
   * The amount of characters that the output of the executed command is allowed to contain
   */
  public static final int OUTPUT_CHARACTER_LIMIT = 64 * 1024 - 1;

  /**
   * The exit status that is returned when an error occurs while executing the command
   */
  public static final int INVALID_EXIT_STATUS = -1;

  /**
   * Size in chars of the buffer that is used for reading streams
   */
  private static final int STREAM_READ_BUFFER_SIZE = 1024;

  /**
   * Timeout value for reading the (output) stream of a process after the execution has happened
   */
  private static final long POST_EXECUTION_STREAM_READ_TIMEOUT = 2;

  /**
   * TimeUnit for reading the (output) stream of a process after the execution has happened
   */
  private static final TimeUnit POST_EXECUTION_STREAM_READ_TIMEOUT_UNIT = TimeUnit.SECONDS;

  /**
   * Command to print the environment of a process with a given PID
   */
  private static final String PRINT_PROCESS_ENVIRONMENT_COMMAND = "ps e -o cmd h -p ";

  /**
   * Command to forcefully kill a process with a given PID
   */
  private static final String KILL_PROCESS_COMMAND = "kill -SIGKILL";

  /**
   * Timeout for processes that handle other processes
   */
  private static final long HANDLE_PROCESS_TIMEOUT = 10;

  /**
   * Timeout unit for processes that handle other processes
   */
  private static final TimeUnit HANDLE_PROCESS_TIMEOUT_UNIT = TimeUnit.SECONDS;

  /**
   * Delimiter for command arguments
   */
  private static final String COMMAND_DELIMITER = " ";

  /**
   * Environment entry key indicating that the process was spawned by a ShellExecutor instance
   */
  private static final String IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_KEY = "FROM_SHELL_EXECUTOR";

  /**
   * Environment entry corresponding to IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_KEY
   */
  private static final String IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_VALUE = "TRUE";

  /**
   * Delimiter for environment entries segmented as key=value
   */
  private static final char ENVIRONMENT_KEY_VALUE_DELIMITER = '=';

  /**
   * Entry of an environment which indicates that the process was spawned by a ShellExecutor instance
   */
  private static final String IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_ENTRY = IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_KEY
                                                                         + ENVIRONMENT_KEY_VALUE_DELIMITER +
                                                                         IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_VALUE;

  /**
   * The command to execute
   */
  private final String command;

  /**
   * The timeout period that the executed process has to finish
   */
  private final long timeout;

  /**
   * TimeUnit corresponding to the {@link #timeout} value
   */
  private final TimeUnit timeoutUnit;

  /**
   * Indicates whether the error stream of the executed process is ignored. When true, the error stream is treated separately from the
   * output
   */
  private final boolean isErrorStreamIgnored;

  /**
   * Scheduler for scheduling several background processes (e.g. reading input streams and terminating execution on timeout)
   */
  private final ScheduledExecutorService scheduler;

  /**
   * Allows to access the process in charge of executing the command from several threads
   */
  private final AtomicReference<Process> commandExecutionProcess;

  /**
   * Indicates whether the execution was canceled explicitly
   */
  private final AtomicBoolean isCanceled;

  /**
   * Indicates whether the execution could not complete within the given timeout
   */
  private final AtomicBoolean isTimedOut;

  /**
   * Construct the instance for executing the shell command
   * @param command - The command to execute
   */
  public ShellExecutor(String command) {
    // Falls back to a timeout of 1 minute with stderr merged into the output.
    this(command, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_UNIT);
  }

  /**
   * Construct the instance for executing the shell command
   * @param command - The command to execute
   * @param isErrorStreamIgnored - Indicates whether the error stream of the executed process is ignored. When true, the error stream is
   *          treated separately from the output
   */
  public ShellExecutor(String command, boolean isErrorStreamIgnored) {
    this(command, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_UNIT, isErrorStreamIgnored);
  }

  /**
   * Construct the instance for executing the shell command
   * @param command - The command to execute
   * @param timeout - The timeout period that the executed process has to finish
   * @param timeoutUnit - TimeUnit corresponding to the {@link #timeout} value
   */
  public ShellExecutor(String command, long timeout, TimeUnit timeoutUnit) {
    this(command, timeout, timeoutUnit, false);
  }

  /**
   * Construct the instance for executing the shell command
   * @param command - The command to execute
   * @param timeout - The timeout period that the executed process has to finish
   * @param timeoutUnit - TimeUnit corresponding to the {@link #timeout} value
   * @param isErrorStreamIgnored - Indicates whether the error stream of the executed process is ignored. When true, the error stream is
   *          treated separately from the output
   */
  public ShellExecutor(String command, long timeout, TimeUnit timeoutUnit, boolean isErrorStreamIgnored) {
    this.command = command;
    this.timeout = timeout;
    this.timeoutUnit = timeoutUnit;
    this.isErrorStreamIgnored = isErrorStreamIgnored;
    this.scheduler = RestThreadManager.getBlockingSchedulePool();
    this.commandExecutionProcess = new AtomicReference<Process>();
    this.isCanceled = new AtomicBoolean(false);
    this.isTimedOut = new AtomicBoolean(false);
  }

  /**
   * Indicates whether the process with the given PID was spawned by a ShellExecutor
   * @param processId - The PID of a process for checking if it was executed by a ShellExecutor
   * @return - True when the given process was spawned by a ShellExecutor instance
   * @throws CommandExecuteException when the execution of the process with the given PID is not possible. It is expected that the
   *           process exist before calling this method
   */
  public static boolean isOriginatedFromShellExecutor(int processId) throws CommandExecuteException {
    // The command constant already ends with a space and another is added here; bash word
    // splitting makes the double space harmless.
    String printProcessEnvironmentCommand = PRINT_PROCESS_ENVIRONMENT_COMMAND + " " + processId;

    // This helper runs under its own 10-second timeout, whatever the timeout of the executor that
    // spawned the PID.
    ShellExecutor processEnvironmentPrinter = new ShellExecutor(printProcessEnvironmentCommand, HANDLE_PROCESS_TIMEOUT,
                                                               HANDLE_PROCESS_TIMEOUT_UNIT);

    ShellExecutionResult executionResult = processEnvironmentPrinter.execute();

    String processEnvironment = executionResult.getOutput();

    // Plain substring match against the process line printed by ps. Any occurrence of
    // "FROM_SHELL_EXECUTOR=TRUE" in that line counts, not only an environment entry.
    return processEnvironment.contains(IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_ENTRY);
  }

  /**
   * Kills the process with the given PID, forcefully
   * @param processId - The process with the given PID to be killed
   * @throws CommandExecuteException when the process with the given PID could not be killed, or there was any problem
   */
  public static void killProcess(int processId) throws CommandExecuteException {
    String killProcessCommand = KILL_PROCESS_COMMAND + " " + processId;

    // SIGKILL cannot be caught, so the target gets no chance to clean up or end its own children.
    ShellExecutor processKiller = new ShellExecutor(killProcessCommand, HANDLE_PROCESS_TIMEOUT, HANDLE_PROCESS_TIMEOUT_UNIT);

    processKiller.execute();
  }

  /**
   * Execute the shell command and wait till its execution finishes, blocking the executing thread
   * @return The {@link ShellExecutionResult} containing the execution details of the command
   * @throws CommandExecuteException when something has failed before the execution should begin, or during the execution (e.g.
   *           command timed out, etc.)
   */
  public ShellExecutionResult execute() throws CommandExecuteException {
    // With null input nothing is written, and standard input stays open until the streams are
    // closed after the process exits.
    return execute(null);
  }

  /**
   * Execute the shell command and wait till its execution finishes, blocking the executing thread
   * @param input - Input data to be consumed by the executed command. Use null when no input is needed
   * @return The {@link ShellExecutionResult} containing the execution details of the command
   * @throws CommandExecuteException when something has failed before the execution should begin, or during the execution. The
   *           {@link #cancelExecution()} triggers an exception with a specific message, as well as when the execution times out or the
   *           output limit of {@value #OUTPUT_CHARACTER_LIMIT} is reached
   */
  public ShellExecutionResult execute(String input) throws CommandExecuteException {
    Process process = launchExecution();

    ShellExecutionResult executionResult = finishExecution(process, input);

    return executionResult;
  }

  /**
   * Execute the shell command without blocking the executing thread.
   * @param executionFinishedHandler - Callback that receives the result of the execution
   */
  public void startExecution(final CompletionHandler<ShellExecutionResult> executionFinishedHandler) {
    // Each instance launches at most one process; a second start on the same instance fails in
    // launchExecution with IllegalStateException.
    Runnable executeCommand = new Runnable() {
      public void run() {
        try {
          ShellExecutionResult executionResult = execute();

          executionFinishedHandler.completed(executionResult);
        } catch (Exception exception) {
          // Destroys the process if one was launched, so a failed run does not leave it behind.
          terminateExecution();

          executionFinishedHandler.failed(new CommandExecuteException("Execution did not finish successfuly", exception), null);
        }
      }
    };

    scheduler.submit(executeCommand);
  }

  /**
   * Execute the shell command without blocking the executing thread.
   * @param executionLaunchedHandler - Callback that receives the details of the process that is executing the command, once it is
   *          launched
   * @param executionFinishedHandler - Callback that receives the result of the execution
   */
  public void startExecution(final CompletionHandler<ProcessDetails> executionLaunchedHandler,
          final CompletionHandler<ShellExecutionResult> executionFinishedHandler) {
    // The finished handler is called only after the launched handler returned normally.
    Runnable executeCommand = new Runnable() {
      public void run() {
        Process process = null;

        try {
          process = launchExecution();

          ProcessDetails processDetails = ProcessDetails.getProcessDetails(process);

          executionLaunchedHandler.completed(processDetails);
        } catch (Exception exception) {
          // The launched handler also lands here if its own completed() throws, and then the
          // process is destroyed.
          terminateExecution();

          executionLaunchedHandler.failed(new CommandExecuteException("Execution was not launched successfuly", exception), null);

          // A failed launch never reaches the finished handler.
          return;
        }

        try {
          ShellExecutionResult executionResult = finishExecution(process, null);

          executionFinishedHandler.completed(executionResult);
        } catch (Exception exception) {
          terminateExecution();

          executionFinishedHandler.failed(new CommandExecuteException("Execution did not finish successfuly", exception), null);
        }
      }
    };

    scheduler.submit(executeCommand);
  }

  /**
   * Cancels the execution of the command if it was launched. A canceled execution makes {@link #execute()} throw an Exception when the
   * result of the execution is retrieved
   */
  public void cancelExecution() {
    // The flag is set before the process is read, while launchExecution publishes the process
    // before reading the flag. Whichever runs second sees the other's write, so a cancel racing a
    // launch still destroys the process.
    isCanceled.set(true);

    terminateExecution();
  }

  /**
   * Indicates whether the execution was canceled
   * @return - True when the execution was canceled, false otherwise
   */
  public boolean getIsCanceled() {
    return isCanceled.get();
  }

  /**
   * Terminates the currently running process
   */
  private void terminateExecution() {
    Process process = commandExecutionProcess.get();

    if (process != null) {
      process.destroy();
    }
  }

  /**
   * Launch the process for executing the command
   * @return - The launched Process
   * @throws CommandExecuteException when the process could not be launched
   */
  private Process launchExecution() throws CommandExecuteException {
    // Instances are single-use; the reference is never cleared after a run.
    if (commandExecutionProcess.get() != null) {
      throw new IllegalStateException("A process was already launched to execute the command");
    }

    // The whole command string is interpreted by bash, so quoting, pipes and expansions in it take
    // effect.
    ProcessBuilder processBuilder = new ProcessBuilder(EXECUTION_SHELL, "-c", command);

    Map<String, String> environment = processBuilder.environment();

    // Mark the environment of the process being spawned with a unique key,
    // so that we can know if a process with a given PID was executed by a ShellExecutor instance
    environment.put(IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_KEY, IS_FROM_SHELL_EXECUTOR_ENVIRONMENT_VALUE);

    // When stderr is merged, getErrorStream() yields an empty stream and the drain task ends at
    // once.
    if (!isErrorStreamIgnored) {
      processBuilder.redirectErrorStream(true);
    }

    Process process;

    try {
      process = processBuilder.start();
    } catch (IOException exception) {
      throw new CommandExecuteException("Process could not be launched for executing the command", exception);
    }

    // Must happen before the cancel check below; see cancelExecution.
    commandExecutionProcess.set(process);

    if (isCanceled.get()) {
      terminateExecution();
    }

    return process;
  }

  /**
   * Wait for the execution to finish and return its result
   * @param process - The Process instance executing the command
   * @param input - Input data to be consumed by the executed command. Use null when no input is needed
   * @return The {@link ShellExecutionResult} containing the execution details of the command
   * @throws CommandExecuteException when something has failed during the execution. The termination of the process triggers an
   *           exception with a specific message, as well as when the execution times out or the output limit of
   *           {@value #OUTPUT_CHARACTER_LIMIT} is reached
   */
  private ShellExecutionResult finishExecution(final Process process, final String input) throws CommandExecuteException {
    /*
     * Feed the input to the process in another thread, if input was given.
     */
    RunnableFuture<Void> feedInput = new FutureTask<Void>(new Callable<Void> () {

      @Override
      public Void call() throws Exception {
        // Nothing is written and standard input is left open.
        if (input == null) {
          return null;
        }

        // Closing the writer closes the process's standard input, so the command sees end of
        // input. Encoding is the platform default.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
          writer.write(input);
        }

        return null;
      }
    });

    /*
     * Handle the output of the process in another thread, because the process might fill its buffer and block if nobody reads it.
     */
    RunnableFuture<String> readOutputStream = new FutureTask<String>(new Callable<String> () {

      @Override
      public String call() throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[STREAM_READ_BUFFER_SIZE];
        BufferedReader bufferedReader = null;

        try {
          bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

          // Reader.read blocks until at least one char is read, so the loop ends only at end of
          // stream (-1).
          for (int length = bufferedReader.read(buffer); length > 0; length = bufferedReader.read(buffer)) {
            stringBuilder.append(buffer, 0, length);

            // Checked after each append, so the builder holds at most 65535 + 1024 chars before
            // this throws. The exception reaches the caller wrapped in an ExecutionException from
            // get().
            if (stringBuilder.length() > OUTPUT_CHARACTER_LIMIT) {
              // Destroying the process lets waitFor() in the calling thread return instead of
              // waiting on a process whose output is no longer read.
              terminateExecution();

              throw new IllegalStateException("The limit of " + OUTPUT_CHARACTER_LIMIT + " characters in output was exceeded");
            }
          }
        } finally {
          if (bufferedReader != null) {
            bufferedReader.close();
          }
        }

        return stringBuilder.toString();
      }
    });

    /*
     * Drain and discard the error stream in another thread, so that the process does not block when its error stream is not merged
     * into the output.
     */
    RunnableFuture<String> disposeErrorStream = new FutureTask<String>(new Callable<String> () {

      @Override
      public String call() throws Exception {
        char[] buffer = new char[STREAM_READ_BUFFER_SIZE];

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
          // Output is read and dropped only to keep the pipe from filling.
          for (int length = bufferedReader.read(buffer); length > 0; length = bufferedReader.read(buffer)) {}
        }

        return null;
      }
    });

    // Sets the flag before destroying, so throwException reports a timeout rather than a generic
    // failure.
    Runnable terminateExecutionOnTimeout = new Runnable() {
      @Override
      public void run() {
        isTimedOut.set(true);

        terminateExecution();
      }
    };

    // The timer starts before the I/O tasks are submitted, so the timeout covers the whole run.
    Future<?> timeoutFuture = scheduler.schedule(terminateExecutionOnTimeout, timeout, timeoutUnit);

    scheduler.submit(feedInput);
    scheduler.submit(disposeErrorStream);
    scheduler.submit(readOutputStream);

    int exitStatus = INVALID_EXIT_STATUS;
    String output = null;

    try {
      try {
        // Returns early if the timer, a cancel or the output limit destroys the process.
        exitStatus = process.waitFor();
      } catch (InterruptedException exception) {
        terminateExecution();

        // throwException reports cancel or timeout first when either flag is set.
        throwException(new CommandExecuteException("Command execution failed.", exception));
      }

      // The exit status is known here, so the pending timeout is dropped.
      timeoutFuture.cancel(true);

      try {
        // Waits without a bound until the input task ends.
        feedInput.get();

        // The process has exited, so its output should reach end of stream quickly. A child that
        // keeps the pipe open makes this time out after 2 seconds.
        output = readOutputStream.get(POST_EXECUTION_STREAM_READ_TIMEOUT, POST_EXECUTION_STREAM_READ_TIMEOUT_UNIT);

        disposeErrorStream.get(POST_EXECUTION_STREAM_READ_TIMEOUT, POST_EXECUTION_STREAM_READ_TIMEOUT_UNIT);
      } catch (InterruptedException | ExecutionException exception) {
        throwException(new CommandExecuteException("Command execution failed", exception));
      } catch (TimeoutException exception) {
        throwException(new CommandExecuteException("Reading output after execution finishes did not complete within "
                                                   + POST_EXECUTION_STREAM_READ_TIMEOUT + " " + POST_EXECUTION_STREAM_READ_TIMEOUT_UNIT));
      }
    } finally {
      // Runs on every path. An exception thrown here replaces any exception already leaving the
      // try block.
      closeProcessStreams(process);
    }

    // Even when every step succeeded, a cancel or timeout flagged during the run turns into an
    // exception instead of a result.
    throwException(null);

    ShellExecutionResult executionResult = new ShellExecutionResult(exitStatus, output);

    return executionResult;
  }

  /**
   * Close all streams of the process
   * @param process - The process that was used for executing the command
   * @throws CommandExecuteException when any of the streams of the process could not be closed
   */
  private void closeProcessStreams(Process process) throws CommandExecuteException {
    IOException firstExceptionCaught = null;

    try {
      // Each stream is closed in its own try, so one failure does not skip the others; only the
      // first failure is reported.
      process.getInputStream().close();
    } catch (IOException exception) {
      if (firstExceptionCaught == null) {
        firstExceptionCaught = exception;
      }
    }

    try {
      process.getOutputStream().close();
    } catch (IOException exception) {
      if (firstExceptionCaught == null) {
        firstExceptionCaught = exception;
      }
    }

    try {
      process.getErrorStream().close();
    } catch (IOException exception) {
      if (firstExceptionCaught == null) {
        firstExceptionCaught = exception;
      }
    }

    if (firstExceptionCaught != null) {
      throwException(new CommandExecuteException("Command execution could not be closed", firstExceptionCaught));
    }
  }

  /**
   * Throws the exception with the appropriate cause
   * @param exception - The exception to be thrown
   * @throws CommandExecuteException indicating the actual cause of the failure
   */
  private void throwException(CommandExecuteException exception) throws CommandExecuteException {
    // Precedence: cancel, then timeout, then the given cause. With null, only the flags are
    // checked and the method returns normally if neither is set.
    if (isCanceled.get()) {
      throw new CommandExecuteException("Command execution was canceled");
    }

    if (isTimedOut.get()) {
      throw new CommandExecuteException("Command execution exceeded the timeout of " + timeout + " " + timeoutUnit);
    }

    if (exception != null) {
      throw exception;
    }
  }
}
