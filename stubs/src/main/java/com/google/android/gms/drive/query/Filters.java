// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.query.Filters.
// Each filter is evaluated locally against a file's Metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Offers only eq, and, not and openedByMe; the Drive API's Filters also has or, contains, in, the
 * comparison filters and sharedWithMe.
 */
public class Filters {
    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new LocalFilter(field + "=" + value) {
            @Override
            public boolean test(Metadata m) {
                Object v = m.get(field);
                return v == null ? value == null : v.equals(value);
            }
        };
    }

    public static Filter eq(final CustomPropertyKey key, final String value) {
        return new LocalFilter(key + "=" + value) {
            @Override
            public boolean test(Metadata m) {
                return value.equals(m.getCustomProperties().get(key));
            }
        };
    }

    public static Filter and(Filter filter, Filter... additionalFilters) {
        final List<Filter> all = new ArrayList<>();
        all.add(filter);
        all.addAll(Arrays.asList(additionalFilters));
        return new LocalFilter("and" + all) {
            @Override
            public boolean test(Metadata m) {
                for (Filter f : all) {
                    if (!LocalFilter.matches(f, m)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static Filter not(final Filter toNegate) {
        return new LocalFilter("not(" + toNegate + ")") {
            @Override
            public boolean test(Metadata m) {
                return !LocalFilter.matches(toNegate, m);
            }
        };
    }

    /** Files the user has opened: in the local Drive, those with a last-viewed-by-me date. */
    public static Filter openedByMe() {
        return new LocalFilter("openedByMe") {
            @Override
            public boolean test(Metadata m) {
                return m.getLastViewedByMeDate() != null;
            }
        };
    }

    abstract static class LocalFilter implements Filter, Predicate<Metadata> {
        private final String description;

        LocalFilter(String description) {
            this.description = description;
        }

        static boolean matches(Filter f, Metadata m) {
            return f == null || ((LocalFilter) f).test(m);
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
