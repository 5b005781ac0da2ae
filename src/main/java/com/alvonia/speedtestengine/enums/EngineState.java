/*
 * Run states: INIT_TEST is reported first, then exactly one final state.
 */
package com.alvonia.speedtestengine.enums;

/**
 * States of a whole engine run; END, ERROR and ABORTED are final.
 */
public enum EngineState {
	INIT_TEST,
	END,
	ERROR,
	ABORTED
}
