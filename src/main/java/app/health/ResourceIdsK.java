/*
 * Holds twenty-seven literal resource IDs as public static, non-final ints, so they can be
 * reassigned at runtime and are not compile-time constants.
 */
package app.health;

/** 리소스 ID 상수 */
public abstract class ResourceIdsK {
    /**
     * resIdKUpper is declared first but holds the largest value in the class. The numbered fields
     * ascend from resIdK0 with gaps, so neither position nor suffix gives the numeric order.
     */
    public static int resIdKUpper = 2131100502;
    public static int resIdK0 = 2131099682;
    public static int resIdK1 = 2131099705;
    public static int resIdK2 = 2131099710;
    public static int resIdK3 = 2131099777;
    public static int resIdK4 = 2131100462;
    public static int resIdK5 = 2131100463;
    public static int resIdK6 = 2131100464;
    public static int resIdK7 = 2131100465;
    public static int resIdK8 = 2131100466;
    public static int resIdK9 = 2131100467;
    public static int resIdK10 = 2131100468;
    public static int resIdK11 = 2131100469;
    public static int resIdK12 = 2131100470;
    public static int resIdK13 = 2131100486;
    public static int resIdK14 = 2131100487;
    public static int resIdK15 = 2131100488;
    public static int resIdK16 = 2131100491;
    public static int resIdK17 = 2131100492;
    public static int resIdK18 = 2131100493;
    public static int resIdK19 = 2131100494;
    public static int resIdK20 = 2131100495;
    public static int resIdK21 = 2131100497;
    public static int resIdK22 = 2131100498;
    public static int resIdK23 = 2131100499;
    public static int resIdK24 = 2131100500;
    public static int resIdK25 = 2131100501;
}
