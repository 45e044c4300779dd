/*
 * Orders SoftwareImageState by filename with String.compareTo, which is case-sensitive and by
 * character code.
 */
package com.f5.rest.workers.autodeploy.softwareimage;

import com.f5.rest.workers.autodeploy.SoftwareImageState;

import java.util.Comparator;
import java.util.Objects;

/**
 * Sorts software images in order by file name.
 *
 */
public final class SoftwareImageComparator implements
        Comparator<SoftwareImageState> {
    @Override
    public int compare(SoftwareImageState o1, SoftwareImageState o2) {
        // A null filename throws a NullPointerException with this message instead of being sorted.
        Objects.requireNonNull(o1.filename, "filename must be non-null");
        Objects.requireNonNull(o2.filename, "filename must be non-null");
        return o1.filename.compareTo(o2.filename);
    }
}
