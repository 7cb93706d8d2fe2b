/*
 * Provides integer sine and cosine in fixed point, where scale stands for 1.0, plus the random
 * numbers that pieces draw from. Angles use the same fixed-point radians as getPi; wrapIndex maps
 * them onto a 360-entry table holding sine times 1024 per degree, and tableValue rescales an entry
 * by scale / 1024. cos reuses the sine table by shifting the angle a quarter turn. The generator
 * starts from a fixed seed, so the same nextRandom sequence repeats after every construction or
 * reseed.
 */
import java.util.Random;

/**
 * Precomputed sine lookup table with helper accessors for fixed-point math.
 */
public class SineTable {
    /**
     * Fixed-point value of 1.0; at 1024 tableValue returns entries unchanged, and it also sizes pi
     * in getPi, so callers must build angles with the same scale.
     */
    private int scale = 1024;
    private Random random;
    /**
     * Constant seed, so results of nextRandom are repeatable rather than varying between runs.
     */
    private long seed = 1020858076L;

    /**
     * Indexed by whole degrees 0 to 359, each entry holding about sin times 1024, e.g. entry 30 is
     * 513 and entry 90 is 1023.
     */
    private static final int[] SIN_TABLE = new int[360];

    static {
        // Entries not assigned below, such as index 0 and index 180, keep the array default of 0.
        SIN_TABLE[1] = 17;
        SIN_TABLE[2] = 35;
        SIN_TABLE[3] = 53;
        SIN_TABLE[4] = 71;
        SIN_TABLE[5] = 89;
        SIN_TABLE[6] = 107;
        SIN_TABLE[7] = 125;
        SIN_TABLE[8] = 142;
        SIN_TABLE[9] = 160;
        SIN_TABLE[10] = 178;
        SIN_TABLE[11] = 195;
        SIN_TABLE[12] = 213;
        SIN_TABLE[13] = 230;
        SIN_TABLE[14] = 248;
        SIN_TABLE[15] = 265;
        SIN_TABLE[16] = 283;
        SIN_TABLE[17] = 300;
        SIN_TABLE[18] = 317;
        SIN_TABLE[19] = 334;
        SIN_TABLE[20] = 351;
        SIN_TABLE[21] = 367;
        SIN_TABLE[22] = 384;
        SIN_TABLE[23] = 401;
        SIN_TABLE[24] = 417;
        SIN_TABLE[25] = 433;
        SIN_TABLE[26] = 450;
        SIN_TABLE[27] = 466;
        SIN_TABLE[28] = 481;
        SIN_TABLE[29] = 497;
        SIN_TABLE[30] = 513;
        SIN_TABLE[31] = 528;
        SIN_TABLE[32] = 543;
        SIN_TABLE[33] = 559;
        SIN_TABLE[34] = 574;
        SIN_TABLE[35] = 588;
        SIN_TABLE[36] = 603;
        SIN_TABLE[37] = 617;
        SIN_TABLE[38] = 631;
        SIN_TABLE[39] = 645;
        SIN_TABLE[40] = 659;
        SIN_TABLE[41] = 673;
        SIN_TABLE[42] = 686;
        SIN_TABLE[43] = 699;
        SIN_TABLE[44] = 712;
        SIN_TABLE[45] = 725;
        SIN_TABLE[46] = 738;
        SIN_TABLE[47] = 750;
        SIN_TABLE[48] = 762;
        SIN_TABLE[49] = 774;
        SIN_TABLE[50] = 786;
        SIN_TABLE[51] = 797;
        SIN_TABLE[52] = 808;
        SIN_TABLE[53] = 819;
        SIN_TABLE[54] = 830;
        SIN_TABLE[55] = 840;
        SIN_TABLE[56] = 850;
        SIN_TABLE[57] = 860;
        SIN_TABLE[58] = 869;
        SIN_TABLE[59] = 879;
        SIN_TABLE[60] = 888;
        SIN_TABLE[61] = 897;
        SIN_TABLE[62] = 905;
        SIN_TABLE[63] = 913;
        SIN_TABLE[64] = 921;
        SIN_TABLE[65] = 929;
        SIN_TABLE[66] = 936;
        SIN_TABLE[67] = 943;
        SIN_TABLE[68] = 950;
        SIN_TABLE[69] = 957;
        SIN_TABLE[70] = 963;
        SIN_TABLE[71] = 969;
        SIN_TABLE[72] = 974;
        SIN_TABLE[73] = 980;
        SIN_TABLE[74] = 985;
        SIN_TABLE[75] = 990;
        SIN_TABLE[76] = 994;
        SIN_TABLE[77] = 998;
        SIN_TABLE[78] = 1002;
        SIN_TABLE[79] = 1005;
        SIN_TABLE[80] = 1009;
        SIN_TABLE[81] = 1012;
        SIN_TABLE[82] = 1014;
        SIN_TABLE[83] = 1016;
        SIN_TABLE[84] = 1018;
        SIN_TABLE[85] = 1020;
        SIN_TABLE[86] = 1021;
        SIN_TABLE[87] = 1022;
        SIN_TABLE[88] = 1023;
        SIN_TABLE[89] = 1023;
        SIN_TABLE[90] = 1023;
        SIN_TABLE[91] = 1023;
        SIN_TABLE[92] = 1023;
        SIN_TABLE[93] = 1022;
        SIN_TABLE[94] = 1021;
        SIN_TABLE[95] = 1019;
        SIN_TABLE[96] = 1017;
        SIN_TABLE[97] = 1015;
        SIN_TABLE[98] = 1013;
        SIN_TABLE[99] = 1010;
        SIN_TABLE[100] = 1007;
        SIN_TABLE[101] = 1004;
        SIN_TABLE[102] = 1000;
        SIN_TABLE[103] = 996;
        SIN_TABLE[104] = 992;
        SIN_TABLE[105] = 987;
        SIN_TABLE[106] = 982;
        SIN_TABLE[107] = 977;
        SIN_TABLE[108] = 972;
        SIN_TABLE[109] = 966;
        SIN_TABLE[110] = 960;
        SIN_TABLE[111] = 953;
        SIN_TABLE[112] = 947;
        SIN_TABLE[113] = 940;
        SIN_TABLE[114] = 933;
        SIN_TABLE[115] = 925;
        SIN_TABLE[116] = 917;
        SIN_TABLE[117] = 909;
        SIN_TABLE[118] = 901;
        SIN_TABLE[119] = 892;
        SIN_TABLE[120] = 883;
        SIN_TABLE[121] = 874;
        SIN_TABLE[122] = 865;
        SIN_TABLE[123] = 855;
        SIN_TABLE[124] = 845;
        SIN_TABLE[125] = 835;
        SIN_TABLE[126] = 824;
        SIN_TABLE[127] = 813;
        SIN_TABLE[128] = 802;
        SIN_TABLE[129] = 791;
        SIN_TABLE[130] = 780;
        SIN_TABLE[131] = 768;
        SIN_TABLE[132] = 756;
        SIN_TABLE[133] = 744;
        SIN_TABLE[134] = 731;
        SIN_TABLE[135] = 719;
        SIN_TABLE[136] = 706;
        SIN_TABLE[137] = 693;
        SIN_TABLE[138] = 680;
        SIN_TABLE[139] = 666;
        SIN_TABLE[140] = 652;
        SIN_TABLE[141] = 638;
        SIN_TABLE[142] = 624;
        SIN_TABLE[143] = 610;
        SIN_TABLE[144] = 596;
        SIN_TABLE[145] = 581;
        SIN_TABLE[146] = 566;
        SIN_TABLE[147] = 551;
        SIN_TABLE[148] = 536;
        SIN_TABLE[149] = 521;
        SIN_TABLE[150] = 505;
        SIN_TABLE[151] = 489;
        SIN_TABLE[152] = 474;
        SIN_TABLE[153] = 458;
        SIN_TABLE[154] = 441;
        SIN_TABLE[155] = 425;
        SIN_TABLE[156] = 409;
        SIN_TABLE[157] = 392;
        SIN_TABLE[158] = 376;
        SIN_TABLE[159] = 359;
        SIN_TABLE[160] = 342;
        SIN_TABLE[161] = 325;
        SIN_TABLE[162] = 308;
        SIN_TABLE[163] = 291;
        SIN_TABLE[164] = 274;
        SIN_TABLE[165] = 257;
        SIN_TABLE[166] = 239;
        SIN_TABLE[167] = 222;
        SIN_TABLE[168] = 204;
        SIN_TABLE[169] = 187;
        SIN_TABLE[170] = 169;
        SIN_TABLE[171] = 151;
        SIN_TABLE[172] = 134;
        SIN_TABLE[173] = 116;
        SIN_TABLE[174] = 98;
        SIN_TABLE[175] = 80;
        SIN_TABLE[176] = 62;
        SIN_TABLE[177] = 44;
        SIN_TABLE[178] = 26;
        SIN_TABLE[179] = 8;
        SIN_TABLE[181] = -26;
        SIN_TABLE[182] = -44;
        SIN_TABLE[183] = -62;
        SIN_TABLE[184] = -80;
        SIN_TABLE[185] = -98;
        SIN_TABLE[186] = -116;
        SIN_TABLE[187] = -134;
        SIN_TABLE[188] = -151;
        SIN_TABLE[189] = -169;
        SIN_TABLE[190] = -187;
        SIN_TABLE[191] = -204;
        SIN_TABLE[192] = -222;
        SIN_TABLE[193] = -239;
        SIN_TABLE[194] = -257;
        SIN_TABLE[195] = -274;
        SIN_TABLE[196] = -291;
        SIN_TABLE[197] = -308;
        SIN_TABLE[198] = -325;
        SIN_TABLE[199] = -342;
        SIN_TABLE[200] = -359;
        SIN_TABLE[201] = -376;
        SIN_TABLE[202] = -392;
        SIN_TABLE[203] = -409;
        SIN_TABLE[204] = -425;
        SIN_TABLE[205] = -441;
        SIN_TABLE[206] = -458;
        SIN_TABLE[207] = -474;
        SIN_TABLE[208] = -489;
        SIN_TABLE[209] = -505;
        SIN_TABLE[210] = -521;
        SIN_TABLE[211] = -536;
        SIN_TABLE[212] = -551;
        SIN_TABLE[213] = -566;
        SIN_TABLE[214] = -581;
        SIN_TABLE[215] = -596;
        SIN_TABLE[216] = -610;
        SIN_TABLE[217] = -624;
        SIN_TABLE[218] = -638;
        SIN_TABLE[219] = -652;
        SIN_TABLE[220] = -666;
        SIN_TABLE[221] = -680;
        SIN_TABLE[222] = -693;
        SIN_TABLE[223] = -706;
        SIN_TABLE[224] = -719;
        SIN_TABLE[225] = -731;
        SIN_TABLE[226] = -744;
        SIN_TABLE[227] = -756;
        SIN_TABLE[228] = -768;
        SIN_TABLE[229] = -780;
        SIN_TABLE[230] = -791;
        SIN_TABLE[231] = -802;
        SIN_TABLE[232] = -813;
        SIN_TABLE[233] = -824;
        SIN_TABLE[234] = -835;
        SIN_TABLE[235] = -845;
        SIN_TABLE[236] = -855;
        SIN_TABLE[237] = -865;
        SIN_TABLE[238] = -874;
        SIN_TABLE[239] = -883;
        SIN_TABLE[240] = -892;
        SIN_TABLE[241] = -901;
        SIN_TABLE[242] = -909;
        SIN_TABLE[243] = -917;
        SIN_TABLE[244] = -925;
        SIN_TABLE[245] = -933;
        SIN_TABLE[246] = -940;
        SIN_TABLE[247] = -947;
        SIN_TABLE[248] = -953;
        SIN_TABLE[249] = -960;
        SIN_TABLE[250] = -966;
        SIN_TABLE[251] = -972;
        SIN_TABLE[252] = -977;
        SIN_TABLE[253] = -982;
        SIN_TABLE[254] = -987;
        SIN_TABLE[255] = -992;
        SIN_TABLE[256] = -996;
        SIN_TABLE[257] = -1000;
        SIN_TABLE[258] = -1004;
        SIN_TABLE[259] = -1007;
        SIN_TABLE[260] = -1010;
        SIN_TABLE[261] = -1013;
        SIN_TABLE[262] = -1015;
        SIN_TABLE[263] = -1017;
        SIN_TABLE[264] = -1019;
        SIN_TABLE[265] = -1021;
        SIN_TABLE[266] = -1022;
        SIN_TABLE[267] = -1023;
        SIN_TABLE[268] = -1023;
        SIN_TABLE[269] = -1023;
        SIN_TABLE[270] = -1023;
        SIN_TABLE[271] = -1023;
        SIN_TABLE[272] = -1022;
        SIN_TABLE[273] = -1021;
        SIN_TABLE[274] = -1020;
        SIN_TABLE[275] = -1018;
        SIN_TABLE[276] = -1016;
        SIN_TABLE[277] = -1014;
        SIN_TABLE[278] = -1012;
        SIN_TABLE[279] = -1009;
        SIN_TABLE[280] = -1005;
        SIN_TABLE[281] = -1002;
        SIN_TABLE[282] = -998;
        SIN_TABLE[283] = -994;
        SIN_TABLE[284] = -990;
        SIN_TABLE[285] = -985;
        SIN_TABLE[286] = -980;
        SIN_TABLE[287] = -974;
        SIN_TABLE[288] = -969;
        SIN_TABLE[289] = -963;
        SIN_TABLE[290] = -957;
        SIN_TABLE[291] = -950;
        SIN_TABLE[292] = -943;
        SIN_TABLE[293] = -936;
        SIN_TABLE[294] = -929;
        SIN_TABLE[295] = -921;
        SIN_TABLE[296] = -913;
        SIN_TABLE[297] = -905;
        SIN_TABLE[298] = -897;
        SIN_TABLE[299] = -888;
        SIN_TABLE[300] = -879;
        SIN_TABLE[301] = -869;
        SIN_TABLE[302] = -860;
        SIN_TABLE[303] = -850;
        SIN_TABLE[304] = -840;
        SIN_TABLE[305] = -830;
        SIN_TABLE[306] = -819;
        SIN_TABLE[307] = -808;
        SIN_TABLE[308] = -797;
        SIN_TABLE[309] = -786;
        SIN_TABLE[310] = -774;
        SIN_TABLE[311] = -762;
        SIN_TABLE[312] = -750;
        SIN_TABLE[313] = -738;
        SIN_TABLE[314] = -725;
        SIN_TABLE[315] = -712;
        SIN_TABLE[316] = -699;
        SIN_TABLE[317] = -686;
        SIN_TABLE[318] = -673;
        SIN_TABLE[319] = -659;
        SIN_TABLE[320] = -645;
        SIN_TABLE[321] = -631;
        SIN_TABLE[322] = -617;
        SIN_TABLE[323] = -603;
        SIN_TABLE[324] = -588;
        SIN_TABLE[325] = -574;
        SIN_TABLE[326] = -559;
        SIN_TABLE[327] = -543;
        SIN_TABLE[328] = -528;
        SIN_TABLE[329] = -513;
        SIN_TABLE[330] = -497;
        SIN_TABLE[331] = -481;
        SIN_TABLE[332] = -466;
        SIN_TABLE[333] = -450;
        SIN_TABLE[334] = -433;
        SIN_TABLE[335] = -417;
        SIN_TABLE[336] = -401;
        SIN_TABLE[337] = -384;
        SIN_TABLE[338] = -367;
        SIN_TABLE[339] = -351;
        SIN_TABLE[340] = -334;
        SIN_TABLE[341] = -317;
        SIN_TABLE[342] = -300;
        SIN_TABLE[343] = -283;
        SIN_TABLE[344] = -265;
        SIN_TABLE[345] = -248;
        SIN_TABLE[346] = -230;
        SIN_TABLE[347] = -213;
        SIN_TABLE[348] = -195;
        SIN_TABLE[349] = -178;
        SIN_TABLE[350] = -160;
        SIN_TABLE[351] = -142;
        SIN_TABLE[352] = -125;
        SIN_TABLE[353] = -107;
        SIN_TABLE[354] = -89;
        SIN_TABLE[355] = -71;
        SIN_TABLE[356] = -53;
        SIN_TABLE[357] = -35;
        SIN_TABLE[358] = -17;
    }

    /**
     * Creates a unit sine table with scale 1024.
     */
    public SineTable() {
        this(1024);
    }

    /**
     * Creates a sine table using the provided scale.
     *
     * @param scale fixed-point scaling factor
     */
    public SineTable(final int scale) {
        // Each instance builds its own Random from the same seed, so two instances hand out
        // identical sequences.
        setScale(scale);
        reseed();
    }

    /**
     * Retrieves the stored sine value for the supplied array index.
     *
     * @param index table position
     * @return scaled sine value
     */
    public int tableValue(final int index) {
        // index must be 0 to 359, as wrapIndex returns; at scale 512, index 90 gives (1023 * 512)
        // >> 10 = 511, and index 270 gives -512 because the arithmetic shift rounds negatives
        // down.
        return (SIN_TABLE[index] * scale) >> 10;
    }

    /**
     * Updates the scaling factor applied to all sine lookups.
     *
     * @param value new scale value
     */
    public void setScale(final int value) {
        // A changed scale also changes getPi, so an angle built under the old scale maps to a
        // different table index; scale must not be 0, or getPi is 0 and wrapIndex divides by zero.
        scale = value;
    }

    /**
     * Gives the scaled approximation of pi.
     *
     * @return fixed-point pi value
     */
    public int getPi() {
        // At scale 1024 this is 3142 * 1024 / 1000 = 3217, the integer division dropping the
        // fraction; half of it, 1608, is the quarter turn used by cos.
        return (3142 * scale) / 1000;
    }

    /**
     * Computes sine for the supplied angle in the fixed-point domain.
     *
     * @param angle angle in fixed-point radians
     * @return scaled sine value
     */
    public int sin(final int angle) {
        // At scale 1024, sin(1608) wraps to index 89 and returns 1023.
        return tableValue(wrapIndex(angle));
    }

    /**
     * Computes cosine for the supplied angle in the fixed-point domain.
     *
     * @param angle angle in fixed-point radians
     * @return scaled cosine value
     */
    public int cos(final int angle) {
        // Shifting by a quarter turn makes cos(0) look up index 89, giving 1023 at scale 1024.
        return tableValue(wrapIndex(angle + (getPi() / 2)));
    }

    /**
     * Reinitializes the random generator with the stored seed.
     */
    public void reseed() {
        // Replacing the generator restarts the sequence from its first value.
        random = new Random(seed);
    }

    /**
     * Provides a deterministic random number limited to the provided bound.
     *
     * @param bound exclusive upper bound
     * @return value between 0 inclusive and bound exclusive
     */
    public int nextRandom(final int bound) {
        // Avoids the division by zero that n % 0 would throw.
        if (bound == 0) {
            return 0;
        }
        int n = random.nextInt();
        // Maps negatives onto 0 and above without overflow: -1 becomes 0 and Integer.MIN_VALUE
        // becomes Integer.MAX_VALUE, where plain negation would leave MIN_VALUE negative.
        if (n < 0) {
            n = -(n + 1);
        }
        // For example n = 17 with bound 5 gives 2.
        return (n % bound);
    }

    /**
     * Wraps the provided angle into the supported table range.
     *
     * @param angle angle in fixed-point radians
     * @return index inside the static table
     */
    public int wrapIndex(int angle) {
        final int length = SIN_TABLE.length;
        // Converts radians to degrees: at scale 1024, 2 * getPi() is 6434, so angle 1608 gives
        // 578880 / 6434 = 89, and 6434 gives 360, wrapped to 0; the product angle * 360 must fit
        // an int, so angles beyond about 5.9 million in size are out of range.
        int wrapped = ((angle * length) / (2 * getPi())) % length;
        // Java's % keeps the dividend's sign, so angle -1608 gives -89, which becomes 271 here.
        if (wrapped < 0) {
            wrapped += length;
        }
        return wrapped;
    }
}
