/*
 * Tab-completion request and reply: the client sends command, and the worker fills the suggestion
 * sets it finds, leaving empty ones null.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.Set;

public class TabCompletionState extends RestWorkerState {
    
    public String command;
    public Set<String> modules;
    public Set<String> components;
    public Set<String> configurationItems;
    public Set<String> properties;
}
