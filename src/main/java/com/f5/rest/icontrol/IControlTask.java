package com.f5.rest.icontrol;

import com.f5.em.icontrol.Interfaces;

/**
 * This interface should encapsulate that logical unit of work which accomplishes the goal in the
 * ICONTROLED node. This may mean for example that a Task actually contains multiple iControl calls, even though
 * these calls may each require network-hops, they should not have completion handlers and/or parent
 * refs.
 *
 */
public interface IControlTask {
    /**
     * Code which executes remote iControl commands using the provided iControl stub.
     * @param operation the operation
     * @param interfaces the iControl stub
     */
    public void execute(IControlOperation operation, Interfaces interfaces) throws Exception;
}
