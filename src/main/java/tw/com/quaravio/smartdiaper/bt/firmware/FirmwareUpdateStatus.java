/*
 * Tells whether a peripheral's firmware update is running; PeripheralManager starts at NotStarted.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

public enum FirmwareUpdateStatus
{
    NotStarted,
    Updating
}
