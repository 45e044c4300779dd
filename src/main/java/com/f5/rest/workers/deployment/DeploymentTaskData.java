/*
 * Plain fields for deployment options: several path prefixes, attribute lists to exclude or treat
 * as files, and sub-collection and file-upload flags.
 */
package com.f5.rest.workers.deployment;

import java.util.List;

/**
 * 
 * Task Data specific for Deployment
 *
 */
public class DeploymentTaskData {
    public boolean includeSubCollection;
    public String icrdPrefix;
    public String localSrcPrefix;
    public String restCachePrefix;
    public String transformPrefix;
    public String targetPrefix;
    public List<String> excludeAttributes;
    public boolean isFileUploadNeeded;
    public List<String> fileAttributes;
    public String objectNameAttribute;
    public String objectFullPathAttribute;
}
