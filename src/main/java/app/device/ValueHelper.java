package app.device;

/**
 * Parses the string values of server settings and compares the typed values null-safely.
 */
public class ValueHelper {

    /**
     * Null for a null, blank or non-numeric value; surrounding spaces are ignored.
     */
    public static Integer parseInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null for a null, blank or non-numeric value; surrounding spaces are ignored.
     */
    public static Float parseFloat(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "true" and "false" in any case give their value; anything else, null or blank included,
     * gives null.
     */
    public static Boolean parseBoolean(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(trimmed)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * True when both are null or both are equal ignoring case.
     */
    public static boolean equalsIgnoreCaseString(String first, String second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equalsIgnoreCase(second);
    }

    /**
     * True when both are null or both hold the same value.
     */
    public static boolean compareInteger(Integer first, Integer second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }

    /**
     * True when both are null or both hold the same value.
     */
    public static boolean compareFloat(Float first, Float second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }

    /**
     * True when both are null or both hold the same value.
     */
    public static boolean compareBoolean(Boolean first, Boolean second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }
}
