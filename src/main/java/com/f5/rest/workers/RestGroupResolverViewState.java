/*
 * Result of a group resolver view: the references whose link path starts with the view's path.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

import java.util.List;

public class RestGroupResolverViewState extends RestWorkerState {

    public List<RestReference> items;

}
