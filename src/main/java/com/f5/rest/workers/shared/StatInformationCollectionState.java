package com.f5.rest.workers.shared;

import com.f5.rest.workers.CollectionState;

/**
 * Represents the state associated with StatInformationCollectionWorker.
 */
public class StatInformationCollectionState extends CollectionState<StatInformationState> {

    /**
     * Returns the stat information state for the specified name.
     * @param name the stat information name.
     * @return the corresponding stat information state.
     */
    public StatInformationState getByName(String name) {
        // name must not be null. This is a linear scan that returns the first item with that name,
        // or null if none matches.
        for (StatInformationState s : this.items) {
            if (name.equals(s.name)) {
                return s;
            }
        }
        return null;
    }
}
