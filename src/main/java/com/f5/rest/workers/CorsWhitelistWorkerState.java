/*
 * A whitelist entry with uuid as its primary key and domain as its natural key. toString prints
 * both, writing the text null for any missing field.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

public class CorsWhitelistWorkerState extends RestWorkerState {

	@RestWorkerStatePrimaryKey
	public UUID uuid;

	@RestWorkerStateNaturalKey
	public String domain;

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("{ ");
		sb.append("uuid: \"").append((uuid == null) ? "null" : uuid.toString()).append("\", ");
		sb.append("domain: \"").append((domain == null) ? "null" : domain).append("\" }");

		return sb.toString();
	}
}
