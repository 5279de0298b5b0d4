package ch.priravel.geo_app;

/**
 * Holds the address parts as static builders shared by all callers, so their contents stay until
 * deleteStr empties them.
 */
public class AddressStrings {

    /**
     * Street and Number
     */
    public static StringBuilder address1_str = new StringBuilder();

    /**
     * Also the Street and Number, in the order used in this Region.
     * In the most cases address2 = address1
     */
    public static StringBuilder address2_str = new StringBuilder();

    /**
     * City, Postcode
     */
    public static StringBuilder address3_str = new StringBuilder();

    /**
     * e.g. Switzerland
     */
    public static StringBuilder address4_str = new StringBuilder();

    /**
     * e.g. London - Großbritannien
     */
    public static StringBuilder locality_str = new StringBuilder();

    /**
     * e.g. Graubünden
     */
    public static StringBuilder adminArea_str = new StringBuilder();


    /**
     * Appends the text "null" without clearing first, so call deleteStr before this if each field
     * should read just "null".
     */
    public static void str_append_null() {
        // Each field then reads the literal text "null", which the screen shows as is while a
        // look-up is still queued.
        address1_str.append("null");
        address2_str.append("null");
        address3_str.append("null");
        address4_str.append("null");
        locality_str.append("null");
        adminArea_str.append("null");
    }

    /**
     * Empties every builder in place, keeping the same instances for anyone holding a reference.
     */
    public static void deleteStr() {
        // delete(0, length) on an empty builder changes nothing, so calling deleteStr twice in a
        // row is harmless.
        address1_str.delete(0, address1_str.length());
        address2_str.delete(0, address2_str.length());
        address3_str.delete(0, address3_str.length());
        address4_str.delete(0, address4_str.length());
        locality_str.delete(0, locality_str.length());
        adminArea_str.delete(0, adminArea_str.length());
    }
}
