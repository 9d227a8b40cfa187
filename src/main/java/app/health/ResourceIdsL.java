package app.health;

/** 리소스 ID 상수 */
public abstract class ResourceIdsL {
    /**
     * The lettered fields A to H all hold larger values than the numbered fields resIdL0 to
     * resIdL25, even though they are declared first.
     */
    public static int resIdLA = 2131231198;
    public static int resIdLB = 2131231207;
    public static int resIdLC = 2131231208;
    public static int resIdLD = 2131231312;
    public static int resIdLE = 2131231316;
    public static int resIdLF = 2131231320;
    public static int resIdLG = 2131231321;
    public static int resIdLH = 2131231324;
    /**
     * Numbered values rise with the index but skip, for example between resIdL21 and resIdL22.
     */
    public static int resIdL0 = 2131230846;
    public static int resIdL1 = 2131230972;
    public static int resIdL2 = 2131230976;
    public static int resIdL3 = 2131230989;
    public static int resIdL4 = 2131230993;
    public static int resIdL5 = 2131231173;
    public static int resIdL6 = 2131231174;
    public static int resIdL7 = 2131231175;
    public static int resIdL8 = 2131231176;
    public static int resIdL9 = 2131231177;
    public static int resIdL10 = 2131231178;
    public static int resIdL11 = 2131231179;
    public static int resIdL12 = 2131231180;
    public static int resIdL13 = 2131231181;
    public static int resIdL14 = 2131231182;
    public static int resIdL15 = 2131231183;
    public static int resIdL16 = 2131231184;
    public static int resIdL17 = 2131231185;
    public static int resIdL18 = 2131231186;
    public static int resIdL19 = 2131231187;
    public static int resIdL20 = 2131231188;
    public static int resIdL21 = 2131231189;
    public static int resIdL22 = 2131231191;
    public static int resIdL23 = 2131231192;
    public static int resIdL24 = 2131231193;
    public static int resIdL25 = 2131231194;
}
