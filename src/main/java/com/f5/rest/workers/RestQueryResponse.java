package com.f5.rest.workers;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged collection response; the group resolver also uses it as the inflate request body.
 */
public class RestQueryResponse {

    public RestQueryResponse() {
        // items is never null after construction, so callers can add to it directly.
        this.items = new ArrayList<Object>();
    }

    public Integer currentItemCount;

    // The number of collection items in a paginated response
    public Integer itemsPerPage;

    // URI to the next page of collection items
    public String nextLink;

    // Index of the current page
    public Integer pageIndex;

    // URI to the previous page of collection items
    public String previousLink;

    // The self-link URI for this collection response
    public String selfLink;

    // Index of the first item in the page
    public Integer startIndex;

    // Total number of entities in the result set (for all pages)
    public Integer totalItems;

    // Total number of pages in the result set
    public Integer totalPages;

    public List<Object> items;

    /**
     * The group resolver sets this to false when asking for inflated references.
     */
    public Boolean isOneToOneResponseMappingRequired;

    /**
     * The following string constants specify the names of some of the
     * collection worker query response properties
     */

    public static final String FIELD_NAME_CURRENT_ITEM_COUNT = "currentItemCount";
    public static final String FIELD_NAME_ITEMS_PER_PAGE = "itemsPerPage";
    public static final String FIELD_NAME_NEXT_LINK = "nextLink";
    public static final String FIELD_NAME_PAGE_INDEX = "pageIndex";
    public static final String FIELD_NAME_PREVIOUS_LINK = "previousLink";
    public static final String FIELD_NAME_SELF_LINK = "selfLink";
    public static final String FIELD_NAME_START_INDEX = "startIndex";
    public static final String FIELD_NAME_TOTAL_ITEMS = "totalItems";
    public static final String FIELD_NAME_TOTAL_PAGES = "totalPages";

}
