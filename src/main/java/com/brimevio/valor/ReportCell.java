/*
 * Holds one display row of a report: type picks the layout from the TYPE_ constants, and the
 * remaining fields carry texts, image names, count arrays, colour and drill target.
 */
package com.brimevio.valor;

public class ReportCell {
    public static final int TYPE_DIVIDER       = 0;
    public static final int TYPE_NORMAL        = 1;
    public static final int TYPE_LUCK_MORALE   = 2;
    public static final int TYPE_TROOPS        = 3;
    public static final int TYPE_RESOURCES     = 4;

    int type;
    boolean drill = false;
    boolean header = false;
    int color = 0;
    String leftText;
    String rightText;
    String[] strArray;
    String[] strArrayTwo;
    String leftImage;
    String rightImage;
    String drillType;
    Object drillKey;

    ReportCell(int newType) {
        type = newType;
    }
}
