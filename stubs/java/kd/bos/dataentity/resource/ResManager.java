/* Stand-in for the host platform's resource manager: it has no translations and gives the text as written. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String projectName, Object... args) {
        return description;
    }
}
