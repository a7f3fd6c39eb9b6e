package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Where a PlaylistManager is with its playlist. The managers store the name in their preferences
 * and send it in the STATUS extra of their broadcasts; receivers read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
