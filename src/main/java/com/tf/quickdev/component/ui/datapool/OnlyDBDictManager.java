/*
 * Keeps dictionary-cache version stamps in the pool table named by FrameworkTableNameSet. Every
 * query here only touches rows with EFFECTIVE_FLAG='Y' and Whether_stable='Y'. modifyDictVersion
 * sets CHANGE_STAMP to the database's now() for rows whose table or related table name contains a
 * given name. The read methods return the newest stamp, all cache names, or a map from cache name
 * to stamp.
 */
package com.tf.quickdev.component.ui.datapool;

import com.tf.quickdev.FrameworkTableNameSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class OnlyDBDictManager implements DictManagerInterface {

    private static final Log log = LogFactory.getLog(OnlyDBDictManager.class);

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private FrameworkTableNameSet frameworkTableNameSet;

    @Override
    public void modifyDictVersion(String tableNameCommaStr) {
        // Names are comma-separated, trimmed and lowercased. For example, "Sys_User, dept" runs
        // two updates with "%sys_user%" and "%dept%". Matching is by substring, so "user" also
        // touches sys_user rows, and an empty input gives the pattern "%%".
        String[] tableNameArr = tableNameCommaStr.split(",");
        for (int i = 0; i < tableNameArr.length; i++) {
            String updateStr = "update " + frameworkTableNameSet.getPoolTableName() + "  t set  t.CHANGE_STAMP=now() where t.Whether_stable ='Y' and  effective_flag='Y'  and ( lower(TABLE_NAME) like ? or lower(RELATED_TABLE_NAME) like ?)"; // main主表或者关联引用表
            String tableNamePattern = "%" + tableNameArr[i].trim().toLowerCase() + "%";
            jdbcTemplate.update(updateStr, tableNamePattern, tableNamePattern);
            log.debug("Aspect triggering KeyAndValue cache <<" + tableNameArr[i] + ">> version info updated !");
        }
    }

    @Override
    public String getMaxStampVersion() {
        String cacheMainVersionSql = "select max(change_stamp) from " + frameworkTableNameSet.getPoolTableName() + " WHERE EFFECTIVE_FLAG='Y' and Whether_stable ='Y'";
        // When no rows qualify, max() yields null and null is returned.
        String serverVersion = jdbcTemplate.queryForObject(cacheMainVersionSql, String.class);
        return serverVersion;
    }

    @Override
    public List getAllDictName() {
        String allStabilityCacheListSql = "select cache_name from " + frameworkTableNameSet.getPoolTableName() + " WHERE EFFECTIVE_FLAG='Y' and Whether_stable ='Y'";
        List<String> allStabilityCacheList = jdbcTemplate.queryForList(allStabilityCacheListSql, String.class);
        return allStabilityCacheList;
    }

    @Override
    public Map getAllDictName2StampVersionMap() {
        String allStabilityVersionListSql = "select CACHE_NAME,  CHANGE_STAMP from " + frameworkTableNameSet.getPoolTableName() + "  WHERE EFFECTIVE_FLAG='Y' and Whether_stable ='Y'";
        List<Map<String, Object>> allStabilityVersionList = jdbcTemplate.queryForList(allStabilityVersionListSql);
        Map allStabilityVersionMap = new HashMap();
        log.info(allStabilityVersionMap.get("yes"));
        // If two rows share a CACHE_NAME, the later row's stamp replaces the earlier one.
        for (int i = 0; i < allStabilityVersionList.size(); i++) {
            allStabilityVersionMap.put(allStabilityVersionList.get(i).get("CACHE_NAME"), allStabilityVersionList.get(i).get("CHANGE_STAMP"));
        }
        return allStabilityVersionMap;
    }

}
