/*
 * Stand-in for the host platform's page session manager (stubs/: not the real host).
 */
package kd.bos.mvc;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The stand-in has no pages or sessions, so no view is open. */
    public boolean existView(String pageId) {
        return false;
    }
}
