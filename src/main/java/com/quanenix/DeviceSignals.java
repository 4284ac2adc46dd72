package com.quanenix;

/**
 * Host-populated runtime signals. {@code lastMockLocation} is folded into the
 * {@code mock_location} device-risk key via {@code triState()}.
 */
public final class DeviceSignals {

    /**
     * Whether a mock location provider is in use, as last sampled by the host.
     * {@code mock_location} is reported as "true" (1) / "false" (0) / "unknown" (-1).
     */
    public static volatile int lastMockLocation = -1;

    /**
     * This is a static holder only. lastMockLocation is written by the host and stays -1 until
     * then.
     */
    private DeviceSignals() {
    }
}
