/*
 * Task item for a shell command in which each lifecycle transition returns a new copy instead of
 * changing the state it is given. The static factories deep-copy the current state through a Gson
 * JSON round trip, then set the status and the fields that belong to it. Started copies get
 * process details and a self link, finished ones get the execution result, and failed ones get an
 * error message. Canceled and failed copies drop the process details, and the command is carried
 * over unchanged by every copy.
 */
package com.f5.rest.workers;

import com.f5.rest.common.ProcessDetails;
import com.f5.rest.workers.task.TaskItemState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;

public class ShellState extends TaskItemState {

    private final String                 command;

    private ShellExecutionResult         result;
    
    private ProcessDetails              processDetails;
    
    private ShellState(String command, ShellExecutionResult result, ProcessDetails processDetails) {
        this.command = command;
        this.result = result;
        this.processDetails = processDetails;
    }

    public ShellState() {
        this(null, null, null);
    }
            
    public ShellState(String command) {
        this(command, null, null);
    }

    /**
     * This overload only sets STARTED and keeps any processDetails and selfLink exactly as copied.
     */
    public static ShellState getStartedState(ShellState originalState) {
        // create copy
        ShellState startedStateWithProcessDetails = copy(originalState);
        
        // mark as started
        startedStateWithProcessDetails.status = Status.STARTED;
        return startedStateWithProcessDetails;
    }
    
    public static ShellState getStartedState(ShellState originalState, 
            ProcessDetails processDetails, URI selfLink) {
        // create copy
        ShellState startedStateWithProcessDetails = copy(originalState);
        
        // mark as started and attach process details
        startedStateWithProcessDetails.status = Status.STARTED;
        startedStateWithProcessDetails.processDetails = processDetails;
        startedStateWithProcessDetails.selfLink = selfLink;
        
        return startedStateWithProcessDetails;
    }
    
    /**
     * Sets FINISHED and the result. processDetails stays as copied, unlike in the canceled and
     * failed states.
     */
    public static ShellState getCompletedState(ShellState originalState, ShellExecutionResult result) {
        ShellState completedState = copy(originalState);
        
        completedState.status = Status.FINISHED;
        completedState.result = result;
        
        return completedState;
    }

    public static ShellState getCanceledState(ShellState originalState) {
        ShellState failedState = copy(originalState);
        
        failedState.status = Status.CANCELED;
        // Canceled and failed states drop processDetails, so they no longer refer to the process.
        failedState.processDetails = null;
        return failedState;
    }
    
    public static ShellState getFailedState(ShellState originalState, String message) {
        ShellState failedState = copy(originalState);
        
        failedState.status = Status.FAILED;
        failedState.errorMessage = message;
        failedState.processDetails = null;
        
        return failedState;
    }

    private static ShellState copy(ShellState originalState) {
        // a JSON round trip gives a copy that shares no objects with the original state
        Gson gson = new GsonBuilder().create();
        // The copy holds only what Gson serializes, fields inherited from TaskItemState included,
        // so any transient field comes back at its default.
        return gson.fromJson(gson.toJson(originalState), ShellState.class); 
    }
    
    public String getCommand() {
        return command;
    }
    
    public ShellExecutionResult getResult() {
        return result;
    }
    
    public ProcessDetails getProcessDetails() {
        return processDetails;
    }
}
