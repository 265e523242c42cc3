/*
 * A sensor's link state: none, being set up, or live.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

public enum SensorConnectionState
{
    Disconnected,
    Connecting,
    Connected
}
