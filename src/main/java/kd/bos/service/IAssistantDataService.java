/*
 * Declares lookups by type id: a query filter for one org or for a list of orgs, and two strings
 * that take the type id alone.
 */
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

/*******************************************************************************
 * 功能说明:辅助资料权限服务 <br>
 *******************************************************************************/
public interface IAssistantDataService {

	QFilter getAssistantDataFilter(Long typeId, Long orgId);

	QFilter getAssistantDataFilter(Long typeId, List<Long> orgIds);

	String getAssistantDataCtrlstrategy(Long typeId);

	String getAssistantDataCtrlView(Long typeId);

}
