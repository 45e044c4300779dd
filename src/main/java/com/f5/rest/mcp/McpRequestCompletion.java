package com.f5.rest.mcp;

import com.f5.rest.common.CompletionHandler;

/**
 * Completion of a request to the device's configuration daemon: completed(McpOperation) with the
 * query result on the operation, or failed(Exception, McpOperation).
 */
public abstract class McpRequestCompletion extends CompletionHandler<McpOperation> {
}
