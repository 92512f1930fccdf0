/*
 * Holds only constants: five index values and seven fixed int arrays, with no methods and no
 * instance state.
 */
package unnamed;

public final class StyleableIds {
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;
    public static final int INDEX_THIRD = 2;
    /**
     * The ALT indices reuse the values 0 and 1 of INDEX_FIRST and INDEX_SECOND.
     */
    public static final int INDEX_ALT_FIRST = 0;
    public static final int INDEX_ALT_SECOND = 1;
    public static final int[] ATTRS_GROUP_A = {16843173, 16843551, 16844359, 2130968631, 2130969176};
    public static final int[] ATTRS_GROUP_B = {2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067};
    public static final int[] ATTRS_GROUP_C = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969059, 2130969068, 2130969069, 2130969070, 2130969787};
    public static final int[] ATTRS_GROUP_D = {16842755, 16842960, 16842961};
    /**
     * ATTRS_GROUP_H repeats the first and last values of ATTRS_GROUP_D.
     */
    public static final int[] ATTRS_GROUP_H = {16842755, 16842961};
    public static final int[] ATTRS_GROUP_K = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_GROUP_L = {16843173, 16844052};
}
