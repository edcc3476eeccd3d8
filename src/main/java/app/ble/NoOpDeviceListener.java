/*
 * Gives each SafeClickListener callback it overrides an empty body, so it can be passed wherever a
 * listener is required and every event, silent or not, is ignored.
 */
package app.ble;

public class NoOpDeviceListener implements SafeClickManager.SafeClickListener
{
    @Override
    public void safeClickUpdateUI()
    {
    }

    @Override
    public void safeClickNotConnection(boolean isSilent)
    {
    }

    @Override
    public void safeClickConnectionFailed(boolean isSilent, SafeClickManager.ConnectionFailureReason reason)
    {
    }

    @Override
    public void safeClickCanNotFindAny(boolean isSilent)
    {
    }

    @Override
    public void safeClickConnected(boolean isSilent)
    {
    }

    @Override
    public void safeClickDismissBeep()
    {
    }
}
