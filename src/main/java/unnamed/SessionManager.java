/*
 * Process-wide holder of one BtleSession and one TestReport, both created together on the first
 * getInstance call using double-checked locking. The getters lock on the class but never replace
 * either object, so every caller shares the same session and tracker.
 */
package unnamed;

public class SessionManager
{
    private static SessionManager instance = null;

    private BtleSession session = null;

    private TestReport tracker = null;

    private SessionManager()
    {
        session = new BtleSession();

        tracker = new TestReport();
    }

    public static SessionManager getInstance()
    {
        if (instance == null)
        {
            synchronized (SessionManager.class)
            {
                if (instance == null)
                {
                    instance = new SessionManager();
                }
            }
        }

        return instance;
    }

    public BtleSession getSession()
    {
        synchronized (SessionManager.class)
        {
            return session;
        }
    }

    public TestReport getTracker()
    {
        synchronized (SessionManager.class)
        {
            return tracker;
        }
    }
}
