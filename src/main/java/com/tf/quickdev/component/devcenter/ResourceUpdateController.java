/*
 * Ajax endpoints that reload runtime resources without a restart: sequence info, the stable UI
 * data pool, the Spring context together with URL mappings, and the URL mapping scan alone. Each
 * returns a JSONObject whose "msg" entry reports the outcome.
 */
package com.tf.quickdev.component.devcenter;

import com.tf.quickdev.component.seq.DatabaseAutoIncreaseSequenceGenerator;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.mvc.ControllerViewAndUrlPathManager;
import com.tf.quickdev.mvc.OursenDispatcherServlet;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Para;
import com.tf.quickdev.mvc.anno.Url;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

@Controller
public class ResourceUpdateController
{
	private static final Log log = LogFactory.getLog(ResourceUpdateController.class);
	@Resource
	private ApplicationContext applicationContext;
	@Resource
	private StabilityUiDataPool stabilityUiDataPool;
	@Resource
	private DatabaseAutoIncreaseSequenceGenerator seqGenerator;

	@Url("ReloadSeqInfo.ajax")
	public JSONObject reloadSeqInfo(@Para("seqName")String seqName)
	{
		seqGenerator.reloadSequence(seqName);
		JSONObject object = new JSONObject();
		object.put("msg", "成功加载"+seqName+"序列信息 !");
		return object;
	}
	
	@Url("LoadNewStabilityUiDataPoolItem.ajax")
	public JSONObject loadNewStabilityUiDataPoolItem(@Para("cacheName")String cacheName,
			@Para("type")String type)
	{
		JSONObject object = new JSONObject();
		
		
		// A blank or null cacheName selects a whole category by type: "KeyAndValue" reloads the
		// key/value caches, "TreeNode" reloads the tree-node caches, and any other value, null
		// included, reinitialises the whole pool. A non-blank cacheName reloads only that cache,
		// and type is ignored.
		if(cacheName==null || cacheName.trim().equals(""))
		{
			  type = type == null ? "" : type;
			  
			  if(type.trim().equals("KeyAndValue"))
			  {
				  stabilityUiDataPool.loadKeyAnnValueCache();
				  object.put("msg", "成功 Reload 键值 型的数据! ");
			  }else if(type.trim().equals("TreeNode"))
			  {
				  stabilityUiDataPool.loadTreeNodeCache();
				  object.put("msg", "成功 Reload TreeNode 型的数据! ");
			  }else
			  {
				  stabilityUiDataPool.initPool();
				  object.put("msg", "成功Reload整个稳定数据池! ");
			  }
			  return object;
		}
		stabilityUiDataPool.reload(cacheName);
		
		object.put("msg", "成功加载 " + cacheName + " 到稳定数据池之中 ! ");
		return object;
	}

	@Url("ReloadSpringConfigInfo.ajax")
	public JSONObject reloadSpringConfigInfo(
			HttpServletRequest request,
			@Para("isReloadUrlMappingInfo")String isReloadUrlMappingInfo)
	{
		// Only the context refresh is timed, so the reported seconds exclude the path, mapping and
		// cache steps below; 2350 ms is reported as 2.35 s because of the division by 1000.0.
		long start = System.currentTimeMillis();
		((ConfigurableApplicationContext) applicationContext).refresh();

		long over = System.currentTimeMillis();
		log.info("Refresh Spring Config succeed ! It costs " + (over - start) / 1000.0
				+ " s .");
		JSONObject object = new JSONObject();
		ControllerViewAndUrlPathManager.getInstance().reloadPathInfo();
		// Only the exact string "Y" triggers the mapping rebuild; comparing from the constant side
		// keeps a null parameter from throwing.
		if ("Y".equals(isReloadUrlMappingInfo))
		{
			OursenDispatcherServlet.reloadUrlMappingInfo("", "");
		}
		OursenDispatcherServlet.clearControllerBeanCache();

		object.put("msg", "耗时 " + (over - start) / 1000.0 + " s 完成SpringConfig重新加载请求 ! ");
		return object;
	}
	@Url("LoadUrlAndControllerMapping.ajax")
	public JSONObject loadUrlAndControllerMapping(
			@Para("simpleClassName")String simpleClassName,
			@Para("fullClassName")String fullClassName)
	{
		// Unlike the Spring refresh, the timing here covers the path reload, the mapping scan and
		// the cache clear together.
		long start = System.currentTimeMillis();
		ControllerViewAndUrlPathManager.getInstance().reloadPathInfo();
		
		OursenDispatcherServlet.reloadUrlMappingInfo(simpleClassName,fullClassName);
		OursenDispatcherServlet.clearControllerBeanCache();
		
		long over = System.currentTimeMillis();
		JSONObject object = new JSONObject();
		object.put("msg", "耗时 " + (over - start) / 1000.0 + " s 完成对 Url Mapping 的扫描 ! ");
		return object;
	}
}
