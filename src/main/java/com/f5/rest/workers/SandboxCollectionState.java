/*
 * Typed collection state whose items are SandboxState entries, with nothing added.
 */
package com.f5.rest.workers;

public class SandboxCollectionState extends CollectionState<SandboxState> {

}
