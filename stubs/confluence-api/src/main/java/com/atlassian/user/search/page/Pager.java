// Stand-in for the host's Pager: a one-pass sequence of results.
package com.atlassian.user.search.page;

import java.util.Iterator;

public interface Pager<T> {
    Iterator<T> iterator();
}
