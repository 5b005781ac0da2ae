package com.alvonia.insight.speedtest.common;

/**
 * The signature a server puts on a test or a progress report. Nothing signs or checks one yet, so
 * it travels empty or as null.
 */
public class Signature {

}
