/*
 * Static helpers that build sets and lists from varargs, join collections and string maps into
 * comma-separated text, flatten mixed arguments into one array, sleep in one-second steps with an
 * optional interrupt check, and parse JSON with Gson. The unmodifiable variants wrap the mutable
 * result of toSet or toList, and JDBCUtil joins its placeholders with the collection form of
 * asString.
 */
package de.welreren.rs.core.util;

import com.google.gson.Gson;

import de.welreren.rs.core.api.system.InterruptController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreUtil {

    /**
     * Duplicates collapse because items go into a HashSet, so the result has no defined order;
     * toUnmodifiableSet wraps this set in a read-only view.
     */
    public static <T> Set<T> toSet(T... aItems) {
        Set<T> result = new HashSet<T>();

        for (T next : aItems) {
            result.add(next);
        }

        return result;
    }

    public static <T> Set<T> toUnmodifiableSet(T... aItems) {
        return Collections.unmodifiableSet(toSet(aItems));
    }

    public static <T> List<T> toList(T... aItems) {
        List<T> result = new ArrayList<T>();

        for (T next : aItems) {
            result.add(next);
        }

        return result;
    }

    public static <T> List<T> toUnmodifiableList(T... aItems) {
        return Collections.unmodifiableList(toList(aItems));
    }

    /**
     * A null input yields null rather than an empty set, and each element becomes its toString
     * text, so two elements with equal text merge into one; the List overload keeps order and
     * duplicates.
     */
    public static Set<String> toStringElements(Set<?> aElements) {
        Set<String> result = null;

        if (aElements != null) {
            result = new HashSet<String>();
            for (Object next : aElements) {
                result.add(next.toString());
            }
            return result;
        }

        return result;
    }

    public static List<String> toStringElements(List<?> aElements) {
        List<String> result = null;

        if (aElements != null) {
            result = new ArrayList<String>();
            for (Object next : aElements) {
                result.add(next.toString());
            }
            return result;
        }

        return result;
    }

    /**
     * Null or empty input gives an empty string, and null elements print as null; for [a, null, 3]
     * the result is a, null, 3.
     */
    public static String asString(Collection<?> aCollection) {
        if ((aCollection != null) && !aCollection.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            Iterator<?> it = aCollection.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                sb.append(next != null ? next.toString() : "null");

                if (it.hasNext()) {
                    sb.append(", ");
                }
            }

            return sb.toString();
        }
        return "";
    }

    /**
     * Entries with a null value are left out, and the separator is added only once the buffer is
     * non-empty, so {a=1, b=null, c=2} gives a=1, c=2 in the map's iteration order.
     */
    public static String asString(Map<String, String> aProperties) {
        if ((aProperties != null) && !aProperties.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            Iterator<String> it = aProperties.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                String value = aProperties.get(key);

                if (value != null) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(key != null ? key.toString() : "null");
                    sb.append("=");
                    sb.append(value.toString());
                }
            }

            return sb.toString();
        }
        return "";
    }

    /**
     * Two passes: the first counts slots so the array is sized exactly, the second fills it.
     * Collections are expanded one level and keep their null elements; a null argument fails
     * instanceof and is dropped only when aSkipNulls is true. For (true, x, [1, 2], null) the
     * result is [x, 1, 2].
     */
    public static Object[] toFlatObjectArray(boolean aSkipNulls, Object... aObjects) {
        int cnt = 0;
        for (Object next : aObjects) {
            if (next instanceof Collection<?>) {
                cnt += ((Collection<?>) next).size();
            } else {
                if (!((next == null) && aSkipNulls)) {
                    cnt++;
                }
            }
        }

        Object[] result = new Object[cnt];

        int index = 0;

        for (Object next : aObjects) {
            if (next instanceof Collection<?>) {
                for (Object nextElement : (Collection<?>) next) {
                    result[index++] = nextElement;
                }
            } else {
                if (!((next == null) && aSkipNulls)) {
                    result[index++] = next;
                }
            }
        }

        return result;
    }

    /**
     *
     * @param aSeconds -  time to wait
     * @param aInterruptController - if not null will be checked in 1 second intervals
     *
     * @return true - if time has passed, false - if interrupted
     */
    public static boolean sleep(long aSeconds, InterruptController aInterruptController) {
        // A zero or negative aSeconds still sleeps one full second, since the count is compared
        // only after each sleep.
        int count = 0;
        boolean interrupted = false;

        // The assignment inside the condition records the interrupt state, checked before every
        // one-second sleep. With a null controller only elapsed time or a thread interrupt ends
        // the loop.
        while ((aInterruptController == null) || !(interrupted = aInterruptController.isInterrupted())) {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag, which the thrown InterruptedException
                // cleared, so callers can still see it.
                Thread.currentThread().interrupt();
                interrupted = true;
                break;
            }
            // The count is incremented before it is compared, so with aSeconds = 3 the loop sleeps
            // three times before breaking.
            if (++count >= aSeconds) {
                break;
            }
        }
        return !interrupted;
    }

    /**
     * Gson maps every JSON number to a Double when the target is Object, so the raw text is parsed
     * again as an int: 42 becomes Integer 42, while 4.5, padded text or values beyond int range
     * keep the Double because the parse failure is swallowed.
     */
    public static Object fromJSON(String aJSON) {
        Object result = new Gson().fromJson( aJSON, Object.class );

        if (result instanceof Double) {
            try {
                result = Integer.parseInt( aJSON );
            } catch (Throwable t){
            }
        }
        return result;
    }

}
