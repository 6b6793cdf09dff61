// Stand-in for a Drive query: the filters a file must all match; see README.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    public List<Filter> filters() {
        return filters;
    }

    /** Builder for a query. */
    public static class Builder {

        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
