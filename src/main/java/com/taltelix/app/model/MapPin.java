/*
 * Chooses map pin drawables from integer flags. A pin's flags are added together and the sum is
 * looked up in ICON_ID_MAP, one of the two extra maps, or the recommended-station table. A sum
 * that is not a key makes get return null. All tables are filled once in the static block.
 */
package com.taltelix.app.model;

import com.taltelix.app.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapPin {
    /**
     * Flags 1, 2, 16, 32 and 64 are separate bits. The DIS values 4, 8 and 12 share two bits, so
     * only one may be added per key: DIS_OFF + DISFREE would equal DIS___0.
     */
    public static final int ARC__EX = 1;
    public static final int ARC__OK = 2;
    public static final int DIS_OFF = 4;
    public static final int DISFREE = 8;
    public static final int DIS___0 = 12;
    public static final int EVGO_EX = 16;
    public static final int EVGO_OK = 32;
    public static final int EVGO_L2 = 64;
    /**
     * Zero placeholder that only pads keys, so adding it never changes a sum.
     */
    private static final int _______ = 0;

    /**
     * Unmodifiable lookup from flag sum to drawable id. For example, ARC__EX + ARC__OK + DIS_OFF =
     * 1 + 2 + 4 = 7 selects discount_arc_ok_blank.
     */
    public final static Map<Integer, Integer> ICON_ID_MAP;
    /**
     * Each of these two maps holds only keys 49 (1+16+32) and 113 (49+64). ICON_ID_MAP also uses
     * those keys, and these maps give reserv and tk drawables for the same sums.
     */
    public final static Map<Integer, Integer> ICON_ID_MAP__EX_RESERVED = new HashMap<>();
    public final static Map<Integer, Integer> ICON_ID_MAP__EX_DISCOUNT = new HashMap<>();

    /**
     * Keyed by one station-type flag plus one DIS value, with no ARC__OK or EVGO_OK bits in any
     * key.
     */
    public final static Map<Integer, Integer> ICON_ID_MAP_RECOMMENDED_STATION;

    // keys are sums of the flags above
    static {
        Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();

        // ARC__EX only: the sum is 3 with ARC__OK and 1 without.
        aMap.put(ARC__EX + ARC__OK + _______, R.drawable.mappin_arc_ok);
        aMap.put(ARC__EX + _______, R.drawable.mappin_arc_ng);

        // Discount variants for ARC__EX alone add 4, 8 or 12 to 1 or 3, e.g. 1 + 12 = 13 for
        // discount_nodiscount_ng.
        aMap.put(ARC__EX + ARC__OK + DIS_OFF, R.drawable.discount_arc_ok_blank);
        aMap.put(ARC__EX + DIS_OFF, R.drawable.discount_arc_ng);
        aMap.put(ARC__EX + ARC__OK + DISFREE, R.drawable.discount_free_ok);
        aMap.put(ARC__EX + DISFREE, R.drawable.discount_free_ng);
        aMap.put(ARC__EX + ARC__OK + DIS___0, R.drawable.discount_nodiscount_ok);
        aMap.put(ARC__EX + DIS___0, R.drawable.discount_nodiscount_ng);

        // EVGO_EX alone is 16, plus 32 for EVGO_OK and 64 for EVGO_L2, e.g. 16 + 32 + 64 = 112 for
        // mappin_evgo_l_2_ok.
        aMap.put(EVGO_EX + EVGO_OK + _______, R.drawable.mappin_evgo_ok);
        aMap.put(EVGO_EX + _______, R.drawable.mappin_evgo_ng);
        aMap.put(EVGO_EX + EVGO_OK + EVGO_L2, R.drawable.mappin_evgo_l_2_ok);
        aMap.put(EVGO_EX + EVGO_L2, R.drawable.mappin_evgo_l_2_ng);

        // Both kinds without a DIS flag: sums run from 17 (1+16) to 115 (1+2+16+32+64).
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + _______, R.drawable.mappin_both_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + _______, R.drawable.mappin_arcok_evgong);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + EVGO_L2, R.drawable.mappin_both_l_2_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_L2, R.drawable.mappin_arcok_evgol_2_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + _______, R.drawable.mappin_arcng_evgook);
        aMap.put(ARC__EX + EVGO_EX + _______, R.drawable.mappin_both_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + EVGO_L2, R.drawable.mappin_arcng_evgol_2_ok);
        aMap.put(ARC__EX + EVGO_EX + EVGO_L2, R.drawable.mappin_both_l_2_ng);

        // Each key here is the matching key above plus 4, e.g. 51 + 4 = 55 for discount_both_ok.
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + DIS_OFF + _______, R.drawable.discount_both_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + DIS_OFF + _______, R.drawable.discount_arcok_evgong);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + DIS_OFF + EVGO_L2, R.drawable.discount_both_l_2_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + DIS_OFF + EVGO_L2, R.drawable.discount_arcok_evgol_2_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + DIS_OFF + _______, R.drawable.discount_arcng_evgook);
        aMap.put(ARC__EX + EVGO_EX + DIS_OFF + _______, R.drawable.discount_both_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + DIS_OFF + EVGO_L2, R.drawable.discount_arcng_evgol_2_ok);
        aMap.put(ARC__EX + EVGO_EX + DIS_OFF + EVGO_L2, R.drawable.discount_both_l_2_ng);

        // The same eight combinations offset by 8 for DISFREE.
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + DISFREE + _______, R.drawable.free_both_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + DISFREE + _______, R.drawable.free_arcok_evgong);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + DISFREE + EVGO_L2, R.drawable.free_both_l_2_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + DISFREE + EVGO_L2, R.drawable.free_arcok_evgol_2_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + DISFREE + _______, R.drawable.free_arcng_evgook);
        aMap.put(ARC__EX + EVGO_EX + DISFREE + _______, R.drawable.free_both_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + DISFREE + EVGO_L2, R.drawable.free_arcng_evgol_2_ok);
        aMap.put(ARC__EX + EVGO_EX + DISFREE + EVGO_L2, R.drawable.free_both_l_2_ng);

        // The same combinations offset by 12 for DIS___0.
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + DIS___0 + _______, R.drawable.nodiscount_both_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + DIS___0 + _______, R.drawable.nodiscount_arcok_evgong);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + EVGO_OK + DIS___0 + EVGO_L2, R.drawable.nodiscount_both_l_2_ok);
        aMap.put(ARC__EX + ARC__OK + EVGO_EX + DIS___0 + EVGO_L2, R.drawable.nodiscount_arcok_evgol_2_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + DIS___0 + _______, R.drawable.nodiscount_arcng_evgook);
        aMap.put(ARC__EX + EVGO_EX + DIS___0 + _______, R.drawable.nodiscount_both_ng);
        aMap.put(ARC__EX + EVGO_EX + EVGO_OK + DIS___0 + EVGO_L2, R.drawable.nodiscount_arcng_evgol_2_ok);
        aMap.put(ARC__EX + EVGO_EX + DIS___0 + EVGO_L2, R.drawable.nodiscount_both_l_2_ng);

        // Wrapped only after every put, so the table is complete before it becomes read-only.
        ICON_ID_MAP = Collections.unmodifiableMap(aMap);

        ICON_ID_MAP__EX_RESERVED.put(ARC__EX + EVGO_EX + EVGO_OK + _______, R.drawable.mappin_arcng_evgook_reserv);
        ICON_ID_MAP__EX_RESERVED.put(ARC__EX + EVGO_EX + EVGO_OK + EVGO_L2, R.drawable.mappin_arcng_evgol_2_ok_reserv);

        ICON_ID_MAP__EX_DISCOUNT.put(ARC__EX + EVGO_EX + EVGO_OK + _______, R.drawable.mappin_arcng_evgook_tk);
        ICON_ID_MAP__EX_DISCOUNT.put(ARC__EX + EVGO_EX + EVGO_OK + EVGO_L2, R.drawable.mappin_arcng_evgol_2_ok_tk);

        // For example, EVGO_EX + DISFREE = 16 + 8 = 24 selects discount_evgo_free_ok.
        Map<Integer, Integer> recMap = new HashMap<Integer, Integer>();
        recMap.put(ARC__EX + DIS_OFF, R.drawable.discount_arc_ok_blank);
        recMap.put(ARC__EX + DISFREE, R.drawable.discount_free_ok);
        recMap.put(ARC__EX + DIS___0, R.drawable.discount_nodiscount_ok);

        recMap.put(EVGO_EX + DIS_OFF, R.drawable.discount_evgo_ok_blank);
        recMap.put(EVGO_EX + DISFREE, R.drawable.discount_evgo_free_ok);
        recMap.put(EVGO_EX + DIS___0, R.drawable.discount_evgo_nodiscount_ok);

        ICON_ID_MAP_RECOMMENDED_STATION = Collections.unmodifiableMap(recMap);
    }

    /**
     * Takes a drawable id, not a flag sum. It scans the values of the two extra maps, so it is
     * true only for their four reserv and tk drawables.
     */
    public static boolean hasArcTicket(int id){
    	return ICON_ID_MAP__EX_DISCOUNT.containsValue(id) || ICON_ID_MAP__EX_RESERVED.containsValue(id);
    }
}
