package com.f5.rest.icontrol;

import com.f5.rest.common.CompletionHandler;

/**
 * Completion handler that must be implemented by consumers of the iControl REST API. Task should encapsulate that
 * portion of the iControl process which requires a network call e.g: iControl.getStuff();
 *
 */

public abstract class IControlCompletion extends CompletionHandler<IControlOperation> {
}
