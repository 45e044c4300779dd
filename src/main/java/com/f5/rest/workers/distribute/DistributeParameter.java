package com.f5.rest.workers.distribute;

import com.f5.rest.common.RestReference;

import java.util.List;

/**
 * Parameters describing the source and target of the distribute
 * operation(s).
 */
public class DistributeParameter {
	
	public RestReference transformReference;
	public RestReference targetReference;
	

	public boolean isFileUploadRequired;

	/**
	 * No default is assigned, so this list and the reference fields stay null unless set.
	 */
	public List<String> fileAttributes;

	public String objectNameAttribute;
	
	public String objectFullPathAttribute;
}
