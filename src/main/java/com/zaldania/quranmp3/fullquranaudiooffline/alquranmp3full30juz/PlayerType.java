package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * How tracks are played by default (the DEFAULT_PLAY_MODE preference holds the name).
 * STREAM: remote tracks play straight from their URL.
 */
public enum PlayerType {
    STREAM
}
