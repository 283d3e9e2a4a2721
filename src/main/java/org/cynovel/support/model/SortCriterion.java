package org.cynovel.support.model;

/**
 * One key of a ContentDirectory SortCriteria argument: a property name with its direction, "+dc:title".
 */
public class SortCriterion {

    final public boolean ascending;
    final public String propertyName;

    public SortCriterion(boolean ascending, String propertyName) {
        this.ascending = ascending;
        this.propertyName = propertyName;
    }

    @Override
    public String toString() {
        return (ascending ? "+" : "-") + propertyName;
    }

    /**
     * The SortCriteria value: the criteria joined by commas, empty for none.
     */
    public static String toString(SortCriterion... criteria) {
        StringBuilder sb = new StringBuilder();
        for (SortCriterion c : criteria)
            sb.append(sb.length() > 0 ? "," : "").append(c);
        return sb.toString();
    }
}
