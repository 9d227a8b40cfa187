package app.health;

/** 리소스 ID 상수 */
public abstract class ResourceIdsM {
    /**
     * These fields are public static and not final, so they can be reassigned.
     */
    public static int resIdM0 = 2131296258;
    public static int resIdM1 = 2131296259;
}
