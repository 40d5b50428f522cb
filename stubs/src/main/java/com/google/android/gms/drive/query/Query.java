// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.query.Query.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final Filter filter;
    private final SortOrder sortOrder;

    Query(Filter filter, SortOrder sortOrder) {
        this.filter = filter;
        this.sortOrder = sortOrder;
    }

    /** The filters added, joined with and(); a predicate over Metadata (null: match all). */
    public Filter getFilter() {
        return filter;
    }

    /** A Comparator over Metadata in the stand-in (null: no order). */
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        return "Query{" + filter + ", " + sortOrder + "}";
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            Filter f = null;
            if (filters.size() == 1) {
                f = filters.get(0);
            } else if (filters.size() > 1) {
                f = Filters.and(filters.get(0), filters.subList(1, filters.size()).toArray(new Filter[0]));
            }
            return new Query(f, sortOrder);
        }
    }
}
