/*
 * Builds ORM filters that limit assistant data rows to those an organization may see, based on the
 * control strategy and control view stored for an assistant data type. Both filter methods first
 * read the strategy and the view number through the two public lookup methods. They then use that
 * view to fetch the visible orgs, which are the create org of the group whose id equals the type
 * id plus the subordinates returned for it. The strategy then picks the filter: a fixed strategy
 * value, the create org alone, or the org set widened by its superior orgs.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/*******************************************************************************
 * 功能说明:辅助资料权限 <br>
 *******************************************************************************/
public class AssistantDataServiceImpl implements IAssistantDataService{
	
	private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
	
	private static final String PROP_ID = "id";
	
	/**
	 * 全局共享
	 */
	private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
	
	/**
	 * Returned by getAssistantDataCtrlstrategy when no row is found; it has no case of its own, so
	 * both filter methods handle it in their default branch.
	 */
	private static final String CTRLSTRATEGY_CU_SHARE = "6";  
	
	/**
	 * 私有
	 */
	private static final String CTRLSTRATEGY_PRIVATE = "7";
	
	
	/**
	 * ORM path of the create org id, used both as the filter field and to read the org from the
	 * queried group.
	 */
	private static final String CREATEORG_FIELDNAME = "createorg.id";
	

    /**
     * 默认控制视图方案编码
     */
    private static final String DEFAULT_MAIN_VIEWID = "16";
	
	
	@Override
	public QFilter getAssistantDataFilter(Long typeId, Long orgId) {
		
		QFilter qfilter = null;
		
		String ctrlStrategy = getAssistantDataCtrlstrategy(typeId);
		
        String viewNumber = getAssistantDataCtrlView(typeId);
        
        List<Long> visibleOrgs = getVisibleOrgs(typeId, viewNumber);
        
        // An org outside the visible list gets a filter that matches nothing, before the strategy
        // is looked at; when the group row is missing the visible list is empty, so every org ends
        // here.
        if (!visibleOrgs.contains(orgId)) {
        	
        	qfilter = new QFilter("1", "=", 0);
        	return qfilter;
        	
        }
      
        switch (ctrlStrategy) {

        case CTRLSTRATEGY_GLOBAL_SHARE:
            // Global share ignores the org and keeps only rows whose own strategy is global share.
            qfilter = new QFilter("ctrlstrategy", "=", CTRLSTRATEGY_GLOBAL_SHARE);
            break;

        case CTRLSTRATEGY_PRIVATE:
            qfilter = new QFilter(CREATEORG_FIELDNAME, "=", orgId);      
            break;
        
        default:
        	IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        	// Any other strategy, including the CU share default, lets the org see rows created by
        	// itself or by any superior in the control view; e.g. org 300 under 200 under 100
        	// gives createorg.id in [100, 200, 300].
        	List<Long> superiorIds=orgService.getAllSuperiorOrgs(viewNumber, orgId);    		
     		superiorIds.add(orgId);	 
        	qfilter = new QFilter(CREATEORG_FIELDNAME, "in", superiorIds); 
        }
		
		return qfilter;
	}
	
	/**
	 * 按组织集合组装过滤条件；全局共享下组织集合全部不可见时返回无结果的过滤条件
	 * @param typeId
	 * @param orgIds
	 */
	@Override
	public QFilter getAssistantDataFilter(Long typeId, List<Long> orgIds) 
	{
		
		String ctrlStrategy = getAssistantDataCtrlstrategy(typeId);
        String viewNumber = getAssistantDataCtrlView(typeId);
        List<Long> visibleOrgs = getVisibleOrgs(typeId, viewNumber);
        
        // Unlike the single-org overload, the base filter here is the visible org list, and the
        // private and default cases narrow it with and rather than replacing it.
        QFilter qfilter = new QFilter(CREATEORG_FIELDNAME, "in", visibleOrgs);
        
        switch (ctrlStrategy) {
        
        case CTRLSTRATEGY_GLOBAL_SHARE: {
            
        	//收集不可见的组织id，全部不可见时返回无结果的过滤条件
            List<Long> invisibleOrgs = new ArrayList<>(orgIds.size());
            
            for (Long orgId : orgIds) {
            	if (!visibleOrgs.contains(orgId)) {
            		invisibleOrgs.add(orgId);
            	}
            }
            
            // Only when no requested org is visible does this return the no-result filter; an
            // empty orgIds list also lands here, because containsAll of an empty list is true.
            // Otherwise the visible-org filter is returned with no strategy condition.
            if (invisibleOrgs.containsAll(orgIds)) {
            	
            	qfilter = new QFilter("1", "=", 0);
            	
            	return qfilter;
            }            
            break;
        }

        case CTRLSTRATEGY_PRIVATE:
        	// Private data must be both visible and created by one of the requested orgs.
        	qfilter.and(CREATEORG_FIELDNAME, "in", orgIds);
            break; 

        default:
        	//组织及其上级组织创建的数据均可见
        	IOrgService orgService = ServiceFactory.getService(IOrgService.class);
    		Map<Long,List<Long>> superiorIds=orgService.getAllSuperiorOrgs(viewNumber, orgIds);
    		
    		//上级组织加上组织本身
    		Set<Long> allOrgIds = new HashSet<>(superiorIds.size() + 1);
    		
    		// The set merges the per-org superior lists, so a superior shared by several requested
    		// orgs, such as 100 above both 300 and 400, appears once.
    		if (!CollectionUtils.isEmpty(superiorIds)) {
    			
    			Collection<List<Long>> ids = superiorIds.values();
    			
    			ids.forEach(allOrgIds::addAll);
    		}
    		
    		// The requested orgs themselves are always included, even when the superior map is
    		// empty.
    		allOrgIds.addAll(orgIds);
    		
        	qfilter.and(CREATEORG_FIELDNAME, "in", allOrgIds); 
        	
        	break;
        }
        
        return qfilter;
	}

	@Override
	public String getAssistantDataCtrlstrategy(Long typeId) {
		
		String ctrlStrategy = CTRLSTRATEGY_CU_SHARE;
		
		StringBuilder getAssistantDataCtrlstrategySql = new StringBuilder();
        getAssistantDataCtrlstrategySql.append("select fctrlstrategy from T_BAS_ASSISTANTDATA where fid  = ?");
        
        try (DataSet ds = DB.queryDataSet(AssistantDataServiceImpl.class.getName(), DBRoute.basedata, getAssistantDataCtrlstrategySql.toString(), new Object[]{typeId})){
            Iterator<Row> iter = ds.iterator();
            // The loop stops at the first non-empty value; if every row's value is empty, the last
            // row's value replaces the default, and with no rows the default is kept.
            while (iter.hasNext()) {
                Row row = iter.next();
                ctrlStrategy = row.getString("fctrlstrategy");
                if (StringUtils.isNotEmpty(ctrlStrategy)) {
					break;
				}
            }
        }		
		
		return ctrlStrategy;
	}

	@Override
	public String getAssistantDataCtrlView(Long typeId) {
	
        String ctrlview = DEFAULT_MAIN_VIEWID;

        StringBuilder getAssistantDataCtrlViewSql = new StringBuilder();
        // Joins the assistant data row to its control view schema and returns that schema's number
        // instead of its id.
        getAssistantDataCtrlViewSql.append("select a.fnumber from t_bas_assistantdata t ,t_org_viewschema a where t.fctrlviewid = a.fid and t.fid = ? ");
      
        try (DataSet ds = DB.queryDataSet(AssistantDataServiceImpl.class.getName(), DBRoute.basedata, getAssistantDataCtrlViewSql.toString(), new Object[]{typeId})){
        	
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Same rule as the strategy lookup: the first non-empty number wins, and the
                // default survives only when no row is returned.
                ctrlview = row.getString("fnumber");
				if (StringUtils.isNotEmpty(ctrlview)) {
					break;
				}
            }
        }
		
		return ctrlview;
	}
	
	/**
	 * 查询辅助资料分组的创建组织及其下级组织
	 * @param groupId
	 * @param viewNumber
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private  List<Long> getVisibleOrgs(Long groupId, String viewNumber) {
		
		//可见的所有组织id
		List<Long> visibleOrgList = new ArrayList<>(16);
		
		// The type id passed in is used as the group id here; a single group row is looked up and
		// only its create org is read.
		DynamicObject group = QueryServiceHelper.queryOne(ENTITY_ASSISTANT_GROUP, CREATEORG_FIELDNAME,  new QFilter[]{new QFilter(PROP_ID, "=", groupId)});
		
		if (Objects.nonNull(group)) {
			
			long createOrgId = group.getLong(CREATEORG_FIELDNAME);
			
			List<Long> orgList = new ArrayList<Long>(1);
			
			orgList.add(createOrgId);
			
			//获取createOrgId的下级组织
			List<Long> subordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgList, true);
			
			// Only the subordinates returned for the create org in the given view are added; when
			// the group row is missing the list stays empty.
			visibleOrgList.addAll(subordinateOrgs);
			
		}	
		
		return visibleOrgList;			
		
	}

}
