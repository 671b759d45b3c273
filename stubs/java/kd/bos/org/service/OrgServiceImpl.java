/* Stand-in for the host platform's org service, over the org tree of OrgUnitServiceHelper. */
package kd.bos.org.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceImpl implements IOrgService {

    @Override
    public List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
    }

    @Override
    public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, List<Long>> superiors = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            superiors.put(orgId, OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId));
        }
        return superiors;
    }
}
