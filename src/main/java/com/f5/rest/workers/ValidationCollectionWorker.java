/*
 * Defines a collection worker whose items carry many kinds of data fields, and lets PATCH be
 * handled here instead of by the base class. While isCustomPatchUsed is set, callDerivedRestMethod
 * sends PATCH to onPatchCustom. onPatchCustom reads the item id and loads the stored item state
 * asynchronously. completePatch then merges the client body into that state, saves the result and
 * answers the PATCH with the merged JSON. Every other method, and PATCH while the flag is false,
 * goes to the base class unchanged.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * SAMPLE. Adds custom patch logic
 *
 */
class ValidationCollectionWorker extends RestCollectionWorker<ValidationCollectionWorker.ValidationWorkerState, ValidationCollectionWorker.ValidationWorkerCollectionState> {
    /**
     * Read on every request dispatch. While it is false, which is the default for a boolean field,
     * PATCH takes the base class path.
     */
    public boolean isCustomPatchUsed;
    
    /**
     * Item state that the collection stores. It covers each primitive type in scalar, boxed,
     * array, set and list form, except double, which has only the scalar field.
     */
    public static class ValidationWorkerState extends RestWorkerState {
        @RestWorkerStatePrimaryKey
        public UUID id;
        
        @RestWorkerStateNaturalKey
        public String name;
        
        public String content;
        public boolean isStarted;
        
        // primitive, boxed, array and collection fields
        public boolean aBoolean;
        public boolean [] booleanArray;
        public Boolean aBoxedBool;
        public Boolean [] boxedBoolArray;
        public Set<Boolean> boxedBoolSet;
        public List<Boolean> boxedBoolList;
        
        public byte aByte;
        public byte [] byteArray;
        public Byte aBoxedByte;
        public Byte [] boxedByteArray;
        public Set<Byte> boxedByteSet;
        public List<Byte> boxedByteList;
        
        public char aChar;
        public char [] charArray;
        public Character aBoxedChar;
        public Character [] boxedCharArray;
        public Set<Character> boxedCharSet;
        public List<Character> boxedCharList;
        
        public short aShort;
        public short [] shortArray;
        public Short aBoxedShort;
        public Short [] boxedShortArray;
        public Set<Short> boxedShortSet;
        public List<Short> boxedShortList;
        
        public int aInt;
        public int [] intArray;
        public Integer aBoxedInt;
        public Integer [] boxedIntArray;
        public Set<Integer> boxedIntSet;
        public List<Integer> boxedIntList;
        
        public long aLong;
        public long [] longArray;
        public Long aBoxedLong;
        public Long [] boxedLongArray;
        public Set<Long> boxedLongSet;
        public List<Long> boxedLongList;
        
        public float aFloat;
        public float [] floatArray;
        public Float aBoxedFloat;
        public Float [] boxedFloatArray;
        public Set<Float> boxedFloatSet;
        public List<Float> boxedFloatList;
        
        public double aDouble;
    }
    
    public static class ValidationWorkerCollectionState extends CollectionState<ValidationWorkerState> {}
    
    public ValidationCollectionWorker() {
        // Both state classes are passed so the base class can build items and the collection from
        // JSON. Start does not require full state, and the pending operation limit is raised to
        // 1000000.
        super(ValidationWorkerState.class, ValidationWorkerCollectionState.class);
        super.setFullStateRequiredOnStart(false);
        super.setMaxPendingOperations(1000000);
    }
    
    //
    // handling custom PATCH
    //
    
    @Override
    protected void callDerivedRestMethod(RestOperation request, RestOperation.RestMethod method, boolean isItemRequest) {
        // Both conditions must hold. A PATCH with the flag off, or any other method, is passed to
        // the base class with the same request, method and isItemRequest.
        if (method == RestOperation.RestMethod.PATCH && isCustomPatchUsed) {
            onPatchCustom(request);
        } else {
            super.callDerivedRestMethod(request, method, isItemRequest);
        }
    }
    
    private void onPatchCustom(final RestOperation patch) {
        // A null id means the PATCH targets the collection itself rather than one item. That case
        // throws before any state is loaded.
        String id = super.getItemIdFromRequest(patch);
        if (id == null) {
            throw new IllegalArgumentException("Collection level PATCH is not supported");
        }
        
        // Loading is asynchronous, so the merge happens in the callback. A failed load fails the
        // original PATCH with the same exception, and nothing is saved.
        loadChildResourceState(id, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                JsonElement storageStateJson = operation.getParsedBody();
                JsonElement clientStateJson = patch.getParsedBody();
                // The outer instance is named explicitly because this code runs inside the
                // anonymous completion.
                ValidationCollectionWorker.this.completePatch(patch, storageStateJson, clientStateJson);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                patch.fail(ex);
            }
        });
    }

    // completes 'patch' operation by copying fields from 'clientState' into a copy of 'storageState', saving the result to storage and returning the up-to-date state
    private void completePatch(final RestOperation patch, final JsonElement storageState, final JsonElement clientState) {
        // The stored JSON is the base and the client JSON is merged over it by the base class
        // helper, before anything is written.
        final JsonElement mergedState = super.getMergedItemAsParsedJson(storageState, clientState, true);
        // The PATCH is answered only after the save completes, so the client never receives merged
        // state that was not persisted. A save failure fails the PATCH instead.
        saveState(mergedState, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // The response body is mergedState, the same object that was passed to saveState.
                patch.setParsedBody(mergedState).complete();
            }
            @Override
            public void failed(Exception ex, RestOperation operation) {
                patch.fail(ex);
            }
        });
    }
}
