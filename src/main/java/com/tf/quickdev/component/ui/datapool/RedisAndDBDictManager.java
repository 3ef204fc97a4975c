/*
 * Keeps version stamps of stable caches in Redis so readers can tell when dictionary data changed:
 * one key holds the newest change_stamp and one hash maps each cache name to its own stamp, both
 * read from pool table rows that are effective and have Whether_stable set to Y. init fills Redis
 * only when the max-stamp key is missing, modifyDictVersion bumps stamps in the database and then
 * rebuilds both keys, and the getters only read Redis.
 */
package com.tf.quickdev.component.ui.datapool;

import com.tf.common.util.redis.RedisUtil;
import com.tf.quickdev.FrameworkTableNameSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 借助于Redis 为代码池系统存储缓存版本信息，数据库中的版本信息变更后同步至Redis
 *
 */
@Component
public class RedisAndDBDictManager implements DictManagerInterface{
    private static final Log log = LogFactory
            .getLog(RedisAndDBDictManager.class);

    @Resource
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private FrameworkTableNameSet frameworkTableNameSet;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    /**
     *  初始化：Redis中不存在最大版本时，从数据库加载版本信息
     */

    public void init(){
        //  查询Redis中，是否存在有效的最大版本，不存在的话，就会进入到创建流程
        if(redisTemplate.opsForValue().get(RedisUtil.makeKey("RedisAndDBDictManager:MaxVersionStamp")) == null ){
            // An existing max-stamp key is taken to mean Redis is already filled, so the hash is
            // neither checked nor rebuilt.
            loadDataToRedis();
        }
    }

    /**
     * 修改所有和传入的数据库表相关联，或者进入本身缓存名称的版本信息，本过程
     * 称为缓存刷新，当前框架使用到该方法的场景包括：
     * 1、利用SpringMVC的AOP，在拦截器中定义对其他请求执行时，需要刷新哪些修改指定的缓存版本。
     *
     * 特别多表连接中，多个表关联，一个变，所有变
     *
     * @param tableNameCommaStr
     *            由逗号分割的表格名称，需要更新版本号的缓存名称包含这些表格名称的其中之一
     */
    @Override
    public void modifyDictVersion(String tableNameCommaStr) {
        String[] tableNameArr = tableNameCommaStr.split(",");
        for (int i = 0; i < tableNameArr.length; i++) {
            // Both sides are lowercased, so the match ignores case and finds the name anywhere in
            // TABLE_NAME or RELATED_TABLE_NAME; for example ROLE matches sys_role_menu.
            String tableNamePattern = "%" + tableNameArr[i].trim().toLowerCase() + "%";
            String updateStr = "update "+frameworkTableNameSet.getPoolTableName()+"  t set  t.CHANGE_STAMP= now() where t.Whether_stable ='Y' and  effective_flag='Y'  "
            		+ "and ( lower(TABLE_NAME) like ?"
            		+ " or lower(RELATED_TABLE_NAME) like ?)";
            // Every matching stable row gets the same now() stamp, which also becomes the new
            // maximum.
            jdbcTemplate.update(updateStr, tableNamePattern, tableNamePattern);
            log.debug("Aspect triggering KeyAndValue cache <<"
                    + tableNameArr[i] + ">> version info updated !");
        }
        //当修改到数据之后，就可以删除相关数据，让Redis字典重新填充数据
        redisTemplate.delete(RedisUtil.makeKey("RedisAndDBDictManager:MaxVersionStamp"));
        redisTemplate.delete(RedisUtil.makeKey("RedisAndDBDictManager:CacheName:stamp"));
        // Both keys are rebuilt even when no row was updated.
        loadDataToRedis();
    }

    /**
     * 返回Redis 缓存池中，最新的数据，
     * @return  maxStamp
     * 代表当前缓存池中所有数据中最新的版本时间戳
     */
    @Override
    public String getMaxStampVersion() {
        // String.valueOf turns a missing key into the text null rather than returning null.
        String maxStamp = String.valueOf(redisTemplate.opsForValue().get(RedisUtil.makeKey("RedisAndDBDictManager:MaxVersionStamp")));
        return maxStamp;
    }

    /**
     * 返回Redis里所有的ui字典名
     * @return
     */
    @Override
    public List getAllDictName(){
        List allCacheNameList = new ArrayList();
        // Only the hash field names are read; the stamps are dropped.
        allCacheNameList.addAll(redisTemplate.opsForHash().keys(RedisUtil.makeKey("RedisAndDBDictManager:CacheName:stamp")));
        return allCacheNameList;
    }

    /**
     *
     * 【返回Redis里最新的 ui字典名 + 版本最新时间戳】 对应字典
     */
    @Override
    public Map getAllDictName2StampVersionMap(){
        Map allDictName2StampVersionMap = redisTemplate.opsForHash().entries(RedisUtil.makeKey("RedisAndDBDictManager:CacheName:stamp"));
        return allDictName2StampVersionMap;
    }

    /**
     * 将数据池的主版本信息，以及各个稳定变化缓存对象的CacheName和版本信息写入Redis
     */
    private void loadDataToRedis(){
        // 查询最大版本并在Redis中存储
        String cacheMainVersionSql = "select max(change_stamp) from " + frameworkTableNameSet.getPoolTableName() + " WHERE EFFECTIVE_FLAG='Y' and Whether_stable ='Y'";
        // The newest stamp among effective stable rows, converted to a String by JDBC, becomes the
        // global version.
        String serverVersion = jdbcTemplate.queryForObject(cacheMainVersionSql,String.class);
        redisTemplate.opsForValue().set(RedisUtil.makeKey("RedisAndDBDictManager:MaxVersionStamp"),serverVersion);

        // 查询稳定变化缓存对象的CacheName和版本信息
        String allStabilityVersionListSql = "select CACHE_NAME,  CHANGE_STAMP from " + frameworkTableNameSet.getPoolTableName() + "  WHERE EFFECTIVE_FLAG='Y' and Whether_stable ='Y'";
        List<Map<String, Object>>allStabilityVersionList = jdbcTemplate.queryForList(allStabilityVersionListSql);
        for ( int i = 0; i < allStabilityVersionList.size();i++) {
            String cacheName = String.valueOf(allStabilityVersionList.get(i).get("CACHE_NAME"));
            String stamp = String.valueOf(allStabilityVersionList.get(i).get("CHANGE_STAMP"));
            // One hash put per row, with name and stamp stored as strings; a repeated cache name
            // keeps the stamp of its last row.
            redisTemplate.opsForHash().put(RedisUtil.makeKey("RedisAndDBDictManager:CacheName:stamp"), cacheName,stamp );
        }
    }

}
