/*
 * Mutable holder of a level and two flags. The fields are public, so the accessors are optional
 * and add no checks.
 */
package unnamed;

public class DeviceStateHolder
{
    public int level;

    public boolean enabled;

    public boolean visible;

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int i)
    {
        this.level = i;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
