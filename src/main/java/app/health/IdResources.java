package app.health;

/**
 * Holds view id values as public static fields. Being abstract, the class is never created with
 * new, so its members are read through the class name. The fields are not final: each read happens
 * at run time, any assignment is seen by every later caller, and no field here can serve as a case
 * label in a switch.
 */
public abstract class IdResources {
    /**
     * Values here run from 2131361856 (id_a) to 2131362639 (idA2). All of them are below the
     * lowest value in LayoutResources (2131558429), so an id from this class never equals a
     * layout, dimen or string value from the other three classes.
     */
    public static int id_a = 2131361856;
    public static int id_b = 2131361892;
    public static int id_c = 2131361900;
    public static int id_d = 2131361901;
    public static int id_e = 2131361902;
    public static int id_f = 2131361903;
    public static int id_g = 2131361904;
    public static int id_h = 2131361925;
    public static int id_i = 2131361926;
    public static int id_j = 2131361932;
    public static int id_k = 2131361934;
    public static int id_l = 2131361937;
    public static int id_m = 2131361940;
    public static int id_n = 2131361941;
    public static int id_o = 2131361944;
    public static int id_p = 2131361957;
    public static int id_q = 2131361980;
    public static int id_r = 2131361981;
    public static int id_s = 2131361991;
    public static int id_t = 2131361998;
    public static int id_u = 2131361999;
    public static int id_v = 2131362000;
    public static int id_w = 2131362001;
    public static int id_x = 2131362002;
    public static int id_y = 2131362004;
    public static int id_z = 2131362014;
    /**
     * Declaration order follows the names, not the values. idA0 at 2131362382 is declared before
     * idB at 2131362016, so code that needs these in numeric order must sort them itself.
     */
    public static int idA = 2131362015;
    /**
     * Adjacent names do not always hold adjacent values, so never derive one field by adding an
     * offset to another. idA0 is 2131362382 and idB0 is 2131362383, but idE0 jumps from idD0's
     * 2131362385 to 2131362387.
     */
    public static int idA0 = 2131362382;
    public static int idA1 = 2131362481;
    /**
     * idA2 is the only upper-case name with suffix 2, and it holds the largest value in the class.
     */
    public static int idA2 = 2131362639;
    public static int idB = 2131362016;
    public static int idB0 = 2131362383;
    public static int idB1 = 2131362490;
    public static int idC = 2131362018;
    public static int idC0 = 2131362384;
    public static int idC1 = 2131362491;
    public static int idD = 2131362019;
    public static int idD0 = 2131362385;
    public static int idD1 = 2131362492;
    public static int idE = 2131362020;
    public static int idE0 = 2131362387;
    public static int idE1 = 2131362494;
    public static int idF = 2131362021;
    public static int idF0 = 2131362388;
    public static int idF1 = 2131362512;
    public static int idG = 2131362074;
    public static int idG0 = 2131362391;
    public static int idG1 = 2131362513;
    public static int idH = 2131362075;
    public static int idH0 = 2131362392;
    public static int idH1 = 2131362514;
    public static int idI = 2131362076;
    public static int idI0 = 2131362393;
    public static int idI1 = 2131362515;
    public static int idJ = 2131362078;
    public static int idJ0 = 2131362394;
    public static int idJ1 = 2131362516;
    public static int idK = 2131362105;
    public static int idK0 = 2131362395;
    public static int idK1 = 2131362523;
    public static int idL = 2131362109;
    public static int idL0 = 2131362396;
    public static int idL1 = 2131362550;
    public static int idM = 2131362121;
    public static int idM0 = 2131362397;
    public static int idM1 = 2131362558;
    public static int idN = 2131362126;
    public static int idN0 = 2131362402;
    public static int idN1 = 2131362559;
    public static int idO = 2131362136;
    public static int idO0 = 2131362411;
    public static int idO1 = 2131362578;
    public static int idP = 2131362137;
    public static int idP0 = 2131362413;
    public static int idP1 = 2131362579;
    public static int idQ = 2131362138;
    public static int idQ0 = 2131362434;
    public static int idQ1 = 2131362580;
    public static int idR = 2131362141;
    public static int idR0 = 2131362435;
    public static int idR1 = 2131362582;
    public static int idS = 2131362144;
    public static int idS0 = 2131362436;
    public static int idS1 = 2131362583;
    public static int idT = 2131362145;
    public static int idT0 = 2131362448;
    public static int idT1 = 2131362584;
    public static int idU = 2131362156;
    public static int idU0 = 2131362449;
    public static int idU1 = 2131362585;
    public static int idV = 2131362160;
    public static int idV0 = 2131362450;
    public static int idV1 = 2131362586;
    public static int idW = 2131362195;
    public static int idW0 = 2131362451;
    public static int idW1 = 2131362587;
    public static int idX = 2131362290;
    public static int idX0 = 2131362452;
    public static int idX1 = 2131362588;
    public static int idY = 2131362291;
    public static int idY0 = 2131362453;
    public static int idY1 = 2131362589;
    public static int idZ = 2131362299;
    public static int idZ0 = 2131362454;
    public static int idZ1 = 2131362590;
    /**
     * The lower-case suffixed series starts at id_a0 with 2131362300, just above idZ (2131362299).
     * The naming groups interleave in value rather than forming separate blocks.
     */
    public static int id_a0 = 2131362300;
    public static int id_a1 = 2131362455;
    public static int id_a2 = 2131362591;
    public static int id_b0 = 2131362344;
    public static int id_b1 = 2131362456;
    public static int id_b2 = 2131362593;
    public static int id_c0 = 2131362345;
    public static int id_c1 = 2131362457;
    public static int id_c2 = 2131362595;
    public static int id_d0 = 2131362347;
    public static int id_d1 = 2131362458;
    public static int id_d2 = 2131362596;
    public static int id_e0 = 2131362348;
    public static int id_e1 = 2131362459;
    public static int id_e2 = 2131362597;
    public static int id_f0 = 2131362352;
    public static int id_f1 = 2131362460;
    public static int id_f2 = 2131362598;
    public static int id_g0 = 2131362354;
    public static int id_g1 = 2131362461;
    public static int id_g2 = 2131362599;
    public static int id_h0 = 2131362355;
    public static int id_h1 = 2131362462;
    public static int id_h2 = 2131362600;
    public static int id_i0 = 2131362358;
    public static int id_i1 = 2131362463;
    public static int id_i2 = 2131362601;
    public static int id_j0 = 2131362360;
    public static int id_j1 = 2131362464;
    public static int id_j2 = 2131362602;
    public static int id_k0 = 2131362361;
    public static int id_k1 = 2131362465;
    public static int id_k2 = 2131362603;
    public static int id_l0 = 2131362367;
    public static int id_l1 = 2131362466;
    public static int id_l2 = 2131362604;
    public static int id_m0 = 2131362368;
    public static int id_m1 = 2131362467;
    public static int id_m2 = 2131362607;
    public static int id_n0 = 2131362369;
    public static int id_n1 = 2131362468;
    public static int id_n2 = 2131362608;
    public static int id_o0 = 2131362370;
    public static int id_o1 = 2131362469;
    public static int id_o2 = 2131362609;
    public static int id_p0 = 2131362371;
    public static int id_p1 = 2131362470;
    public static int id_p2 = 2131362611;
    public static int id_q0 = 2131362372;
    public static int id_q1 = 2131362471;
    public static int id_q2 = 2131362612;
    public static int id_r0 = 2131362373;
    public static int id_r1 = 2131362472;
    public static int id_r2 = 2131362613;
    public static int id_s0 = 2131362374;
    public static int id_s1 = 2131362473;
    public static int id_s2 = 2131362614;
    public static int id_t0 = 2131362375;
    public static int id_t1 = 2131362474;
    public static int id_t2 = 2131362615;
    public static int id_u0 = 2131362376;
    public static int id_u1 = 2131362475;
    public static int id_u2 = 2131362620;
    public static int id_v0 = 2131362377;
    public static int id_v1 = 2131362476;
    public static int id_v2 = 2131362624;
    public static int id_w0 = 2131362378;
    public static int id_w1 = 2131362477;
    public static int id_w2 = 2131362626;
    public static int id_x0 = 2131362379;
    public static int id_x1 = 2131362478;
    public static int id_x2 = 2131362627;
    public static int id_y0 = 2131362380;
    public static int id_y1 = 2131362479;
    public static int id_y2 = 2131362628;
    public static int id_z0 = 2131362381;
    public static int id_z1 = 2131362480;
    public static int id_z2 = 2131362629;

}
