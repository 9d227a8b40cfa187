/*
 * Holds twenty-five resource IDs as public static ints written as literals. They are not final, so
 * any code may reassign them, and they cannot serve as switch case labels.
 */
package app.health;

/** 리소스 ID 상수 */
public abstract class ResourceIdsJ {
    /**
     * The literals ascend with gaps, for example between resIdJ5 and resIdJ6, so the suffix index
     * does not track the value.
     */
    public static int resIdJ0 = 2131034114;
    public static int resIdJ1 = 2131034115;
    public static int resIdJ2 = 2131034116;
    public static int resIdJ3 = 2131034117;
    public static int resIdJ4 = 2131034118;
    public static int resIdJ5 = 2131034119;
    public static int resIdJ6 = 2131034124;
    public static int resIdJ7 = 2131034125;
    public static int resIdJ8 = 2131034126;
    public static int resIdJ9 = 2131034127;
    public static int resIdJ10 = 2131034128;
    public static int resIdJ11 = 2131034129;
    public static int resIdJ12 = 2131034130;
    public static int resIdJ13 = 2131034131;
    public static int resIdJ14 = 2131034132;
    public static int resIdJ15 = 2131034135;
    public static int resIdJ16 = 2131034136;
    public static int resIdJ17 = 2131034137;
    public static int resIdJ18 = 2131034138;
    public static int resIdJ19 = 2131034139;
    public static int resIdJ20 = 2131034140;
    public static int resIdJ21 = 2131034141;
    public static int resIdJ22 = 2131034142;
    public static int resIdJ23 = 2131034143;
    public static int resIdJ24 = 2131034145;
}
