/* Stand-in for the host platform's org service interface. */
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {

    List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId);

    Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds);
}
