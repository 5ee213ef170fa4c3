/*
 * Holds two tables of integer ids and a set of named int constants. None of it runs code; callers
 * read the fields directly. The slot constants form three families: unsuffixed, running 0 to 51;
 * suffix 0, running 0 to 59; and suffix 1, running 49 to 79. The top of the suffix-0 family is the
 * last index of the 60-entry androidAttrIds, and the top of the suffix-1 family is the last index
 * of the 80-entry extendedAttrIds. So adding or removing a table entry shifts what every constant
 * at or past that position picks out when read as a position in that table.
 */
package app.attrs;

public final class StyleableIds {
    /**
     * Sixty ids in ascending order. The first five are below 2130903098 and the other 55 start at
     * it. Beside extendedAttrIds, it has two ids that table lacks, 2130903138 and 2130903274, but
     * only five of that table's 27 small ids.
     */
    public static final int[] androidAttrIds = {16842948, 16843039, 16843040, 16843071, 16843072, 2130903098, 2130903099, 2130903116, 2130903138,
            2130903139, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903227, 2130903228,
            2130903229, 2130903230, 2130903231, 2130903232, 2130903233, 2130903234, 2130903235, 2130903236,
            2130903237, 2130903238, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243, 2130903244,
            2130903245, 2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251, 2130903252,
            2130903253, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259, 2130903260,
            2130903261, 2130903262, 2130903264, 2130903265, 2130903266, 2130903267, 2130903268, 2130903269,
            2130903270, 2130903271, 2130903274};
    /**
     * Eighty ids in ascending order, 27 below 2130903098 and 53 from it on. Its large ids are
     * those of androidAttrIds without 2130903138 and 2130903274, so the same id sits at different
     * positions in the two tables. For example, 2130903240 is entry 28 of androidAttrIds but entry
     * 49 here.
     */
    public static final int[] extendedAttrIds = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903098, 2130903099,
            2130903116, 2130903139, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903227,
            2130903228, 2130903229, 2130903230, 2130903231, 2130903232, 2130903233, 2130903234, 2130903235,
            2130903236, 2130903237, 2130903238, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243,
            2130903244, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251,
            2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259,
            2130903260, 2130903261, 2130903262, 2130903264, 2130903265, 2130903266, 2130903267, 2130903268,
            2130903269, 2130903270, 2130903271};
    /**
     * Unsuffixed constants rise by one per letter. The lowercase run ends at slotLowerZ = 25 and
     * the uppercase run carries on from slotUpperA = 26 to slotUpperZ = 51. There is no
     * slotLowerA, and the value 7 belongs to no constant because slotLowerI is 8.
     */
    public static final int slotUpperA = 26;
    /**
     * Read as a position in androidAttrIds, each suffix-0 value stays in range, the largest being
     * slotLowerH0 = 59 against 60 entries. For example, slotUpperK0 = 33 picks 2130903245.
     */
    public static final int slotUpperA0 = 21;
    /**
     * Read as a position in extendedAttrIds, suffix-1 values run from slotLowerA1 = 49 through
     * slotLowerZ1 = 74, then slotUpperA1 = 75 to slotUpperE1 = 79, its last index, which picks
     * 2130903271. Only uppercase A to E have a suffix-1 constant, and slotLowerA1 = 49 picks
     * 2130903240.
     */
    public static final int slotUpperA1 = 75;
    public static final int slotUpperB = 27;
    public static final int slotUpperB0 = 22;
    public static final int slotUpperB1 = 76;
    public static final int slotUpperC = 28;
    public static final int slotUpperC0 = 23;
    public static final int slotUpperC1 = 77;
    public static final int slotUpperD = 29;
    public static final int slotUpperD0 = 24;
    public static final int slotUpperD1 = 78;
    public static final int slotUpperE = 30;
    public static final int slotUpperE0 = 25;
    public static final int slotUpperE1 = 79;
    public static final int slotUpperF = 31;
    public static final int slotUpperF0 = 26;
    public static final int slotUpperG = 32;
    public static final int slotUpperG0 = 27;
    public static final int slotUpperH = 33;
    public static final int slotUpperH0 = 28;
    public static final int slotUpperI = 34;
    public static final int slotUpperI0 = 29;
    public static final int slotUpperJ = 35;
    public static final int slotUpperJ0 = 30;
    public static final int slotUpperK = 36;
    /**
     * The suffix-0 count jumps from slotUpperJ0 = 30 to 33 here, so 31 and 32 have no suffix-0
     * name.
     */
    public static final int slotUpperK0 = 33;
    public static final int slotUpperL = 37;
    public static final int slotUpperL0 = 34;
    public static final int slotUpperM = 38;
    public static final int slotUpperM0 = 35;
    public static final int slotUpperN = 39;
    public static final int slotUpperN0 = 36;
    public static final int slotUpperO = 40;
    public static final int slotUpperO0 = 37;
    public static final int slotUpperP = 41;
    public static final int slotUpperP0 = 38;
    public static final int slotUpperQ = 42;
    public static final int slotUpperQ0 = 39;
    public static final int slotUpperR = 43;
    public static final int slotUpperR0 = 40;
    public static final int slotUpperS = 44;
    public static final int slotUpperS0 = 41;
    public static final int slotUpperT = 45;
    public static final int slotUpperT0 = 42;
    public static final int slotUpperU = 46;
    public static final int slotUpperU0 = 43;
    public static final int slotUpperV = 47;
    public static final int slotUpperV0 = 44;
    public static final int slotUpperW = 48;
    public static final int slotUpperW0 = 45;
    public static final int slotUpperX = 49;
    public static final int slotUpperX0 = 46;
    public static final int slotUpperY = 50;
    public static final int slotUpperY0 = 47;
    public static final int slotUpperZ = 51;
    public static final int slotUpperZ0 = 48;
    /**
     * The lowercase suffix-0 constants for A to H take 52 to 59, above slotUpperZ0 = 48, which
     * leaves 49 to 51 with no suffix-0 name.
     */
    public static final int slotLowerA0 = 52;
    public static final int slotLowerA1 = 49;
    public static final int slotLowerB = 0;
    public static final int slotLowerB0 = 53;
    public static final int slotLowerB1 = 50;
    public static final int slotLowerC = 1;
    public static final int slotLowerC0 = 54;
    public static final int slotLowerC1 = 51;
    public static final int slotLowerD = 2;
    public static final int slotLowerD0 = 55;
    public static final int slotLowerD1 = 52;
    public static final int slotLowerE = 3;
    public static final int slotLowerE0 = 56;
    public static final int slotLowerE1 = 53;
    public static final int slotLowerF = 4;
    public static final int slotLowerF0 = 57;
    public static final int slotLowerF1 = 54;
    public static final int slotLowerG = 5;
    public static final int slotLowerG0 = 58;
    public static final int slotLowerG1 = 55;
    public static final int slotLowerH = 6;
    public static final int slotLowerH0 = 59;
    public static final int slotLowerH1 = 56;
    /**
     * slotLowerI has no suffix-0 constant, unlike its neighbours.
     */
    public static final int slotLowerI = 8;
    public static final int slotLowerI1 = 57;
    public static final int slotLowerJ = 9;
    /**
     * The suffix-0 numbering starts at 0 with J rather than A. It climbs to slotLowerR0 = 8, then
     * jumps to slotLowerS0 = 13, leaving 9 to 12 unnamed.
     */
    public static final int slotLowerJ0 = 0;
    public static final int slotLowerJ1 = 58;
    public static final int slotLowerK = 10;
    public static final int slotLowerK0 = 1;
    public static final int slotLowerK1 = 59;
    public static final int slotLowerL = 11;
    public static final int slotLowerL0 = 2;
    public static final int slotLowerL1 = 60;
    public static final int slotLowerM = 12;
    public static final int slotLowerM0 = 3;
    public static final int slotLowerM1 = 61;
    public static final int slotLowerN = 13;
    public static final int slotLowerN0 = 4;
    public static final int slotLowerN1 = 62;
    public static final int slotLowerO = 14;
    public static final int slotLowerO0 = 5;
    public static final int slotLowerO1 = 63;
    public static final int slotLowerP = 15;
    public static final int slotLowerP0 = 6;
    public static final int slotLowerP1 = 64;
    public static final int slotLowerQ = 16;
    public static final int slotLowerQ0 = 7;
    public static final int slotLowerQ1 = 65;
    public static final int slotLowerR = 17;
    public static final int slotLowerR0 = 8;
    public static final int slotLowerR1 = 66;
    public static final int slotLowerS = 18;
    public static final int slotLowerS0 = 13;
    public static final int slotLowerS1 = 67;
    public static final int slotLowerT = 19;
    public static final int slotLowerT0 = 14;
    public static final int slotLowerT1 = 68;
    public static final int slotLowerU = 20;
    public static final int slotLowerU0 = 15;
    public static final int slotLowerU1 = 69;
    public static final int slotLowerV = 21;
    public static final int slotLowerV0 = 16;
    public static final int slotLowerV1 = 70;
    public static final int slotLowerW = 22;
    public static final int slotLowerW0 = 17;
    public static final int slotLowerW1 = 71;
    public static final int slotLowerX = 23;
    public static final int slotLowerX0 = 18;
    public static final int slotLowerX1 = 72;
    public static final int slotLowerY = 24;
    public static final int slotLowerY0 = 19;
    public static final int slotLowerY1 = 73;
    public static final int slotLowerZ = 25;
    public static final int slotLowerZ0 = 20;
    public static final int slotLowerZ1 = 74;
}
