package org.evrivel.experiment;

/**
 * Every signal a window can summarize. The first six are unit-range pressure readings, the frame
 * interval and sampled tick duration are milliseconds, and the last two are the monitor's own tick
 * sources, which only the window's tick measurement carries.
 */
public enum MetricSignal {
    ROLE_CPU,
    GLOBAL_PRESSURE,
    GC_ACTIVITY,
    HEAP_PRESSURE,
    LOCK_CONTENTION,
    NETWORK_ACTIVITY,
    FRAME_INTERVAL,
    SERVER_TICK_DURATION,
    FORGE_SERVER_TICK_EVENT_SPAN,
    MINECRAFT_RECORDED_SERVER_TICK_DURATION
}
