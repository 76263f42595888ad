/*
 * Stand-in for the host platform's page session manager (stubs/: not the real host).
 * It keeps the ids of the pages that the host has open: the host opens a page when it shows a form
 * (openView) and closes it when the form closes (closeView).
 */
package kd.bos.mvc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Set<String> openPages = ConcurrentHashMap.newKeySet();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void openView(String pageId) {
        openPages.add(pageId);
    }

    public void closeView(String pageId) {
        openPages.remove(pageId);
    }

    public boolean existView(String pageId) {
        return openPages.contains(pageId);
    }
}
