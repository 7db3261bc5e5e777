/*
 * Integer type codes: 0 for unknown, 1 to 3 for PSM kinds, and 10 for DFP.
 */
package com.telrito.dfc.SubjectView;

public class SvConst {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NORMAL_PSM = 1;
    public static final int TYPE_SV_SHARE_PSM = 2;
    public static final int TYPE_SV_EXCLUSIVE_PSM = 3;


    public static final int TYPE_DFP = 10;

}
