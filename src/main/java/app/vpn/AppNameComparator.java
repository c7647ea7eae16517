/*
 * Compares two map entries by their "appName" strings in natural String order, returning 0 at once
 * when both are the same String object.
 */
package app.vpn;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders app entries by their "appName" value.
 */
public final class AppNameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        Map map = (Map) left;
        Object leftName = map.get("appName");
        // getClass() throws NullPointerException when an entry has no name, before the String cast
        // is reached.
        leftName.getClass();
        String str = (String) leftName;
        Object rightName = ((Map) right).get("appName");
        rightName.getClass();
        return str == rightName ? 0 : str.compareTo((String) rightName);
    }
}
