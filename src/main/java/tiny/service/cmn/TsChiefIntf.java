/*
 * Administrative contract of the chief node, layered on top of TsClusterIntf. It covers the
 * service registry (register, unregister, delete, update attributes, read entries), warehouse
 * catalogue lookups, and agent lifecycle operations. Most agent operations identify an agent by
 * its GID, and every method except the two warehouse ones declares Exception.
 */
package tiny.service.cmn;

import com.cdao.dto.CPager;
import com.cdao.impl.entity.field.GID;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.ms.warehouse.WhPackage;
import com.telrito.starter.StarterConf;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.dao.Cnd;

import tiny.service.md.TsAgentDo;

public interface TsChiefIntf  extends TsClusterIntf{
	// 注册一个服务，并发布到全集群
	void registService(TsRegEntryInfo regEntry,boolean overwrite,boolean publish) throws Exception;
	/**
	 * Identifies the registration by an agent and routeID pair, the same pair that TsRegAgentPath
	 * models.
	 */
	void unregistAgent(String agent,String routeID) throws Exception;
	void deleteService(String serviceName) throws Exception;
	void updateServiceAttribute(String serviceName, String attrName, Object attrValue) throws Exception;
	Map<String, TsRegEntryInfo> getAllEntryInfo () throws Exception;
	TsRegEntryInfo getRegEntryInfo (String serviceName) throws Exception;
	List loadWarehouseCatalog(List<String> packages) throws RemoteException;
	List<WhPackage> loadAllWarehousePackage() throws RemoteException;


	void updateAgent(TsAgentDo agentInfo, boolean publish) throws Exception;
	void rebuildAgent(GID id) throws Exception;



	/**
	 * Filters with a Nutz Cnd condition and pages the result with CPager.
	 */
	MultiPageResult<TsAgentDo> queryAgent(Cnd cnd, CPager pager) throws Exception;

	Map<String, TsAgentInfo> queryAgentInfo(Set<String> agentCodes) throws Exception;

	void createAgent(TsAgentDo agentInfo) throws Exception;

	void terminateAgent(GID id) throws Exception;

	void killAndDeleteAgent(GID id) throws Exception;
	void startMsAgent(GID id) throws Exception;

	/**
	 * Pages an agent's output lines starting at startLine and returning at most maxLine lines.
	 */
	MultiPageResult<String> readAgentOutput(GID id,int startLine,int maxLine) throws Exception;

	void setTrackCenter(GID id) throws Exception;

	/**
	 * 服务配置 start。
	 */
	StarterConf loadMsPackageConfig(String packageName) throws Exception;

	void pingAgent(GID id,long processID) throws Exception;
	/**
	 * 服务配置 end。
	 */

}
