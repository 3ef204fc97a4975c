/*
 * Replaces code values in row maps with display values looked up in a StabilityUiDataPool. Each
 * rule is "field@cache" or "source->target@cache". The rules are parsed into three parallel
 * arrays, and each named cache is asked to load if needed before any lookup. Every source value is
 * then mapped and written to its target key, changing the given maps in place; the same object is
 * returned. setStabilityUiDataPool must be called before either mapping method.
 */
package com.tf.quickdev.component.ui.datapool;

import java.util.List;
import java.util.Map;

public class DataDisplayMapper {

    private StabilityUiDataPool stabilityUiDataPool;

    public List mapping(List oriDataList, String[] mappingRuleStrArr) {

        String[] cacheArr = new String[mappingRuleStrArr.length];
        String[] sourceArr = new String[mappingRuleStrArr.length];
        String[] targetArr = new String[mappingRuleStrArr.length];
        // 格式为： FIELD_NAME_KEY@CACHE_KEY  或者  origField->mappedField@CACHE_KEY
        for (int i = 0; i < cacheArr.length; i++) {
            // A rule with no "@" leaves temp with one element, so temp[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] temp = mappingRuleStrArr[i].split("@");
            cacheArr[i] = temp[1];
            stabilityUiDataPool.forceLoadCacheIfNecessary(cacheArr[i]);//请求加载获取内容

            // "STATE@DICT" overwrites STATE with its mapped value, while "STATE->STATE_NAME@DICT"
            // keeps STATE and writes the mapped value to STATE_NAME.
            if (temp[0].indexOf("->") == -1) {
                sourceArr[i] = temp[0];
                targetArr[i] = temp[0];
            } else {
                String[] temp1 = temp[0].split("->");
                sourceArr[i] = temp1[0];
                targetArr[i] = temp1[1];
            }
        }

        for (int i = 0; i < oriDataList.size(); i++) {
            Map oriDataMap = (Map) oriDataList.get(i);
            for (int j = 0; j < cacheArr.length; j++) {
                // The source value is cast to String, so a non-string column value throws
                // ClassCastException.
                String mappingValue = stabilityUiDataPool.getValue(cacheArr[j], (String) oriDataMap.get(sourceArr[j]));
                oriDataMap.put(targetArr[j], mappingValue);
            }
        }

        return oriDataList;
    }

    public void setStabilityUiDataPool(StabilityUiDataPool stabilityUiDataPool) {
        this.stabilityUiDataPool = stabilityUiDataPool;
    }

    /**
     * Single-map form of the list method: it parses the rules the same way and applies them to
     * this one map.
     */
    public Map mapping(Map oriDataMap, String[] mappingRuleStrArr) {
        String[] cacheArr = new String[mappingRuleStrArr.length];
        String[] sourceArr = new String[mappingRuleStrArr.length];
        String[] targetArr = new String[mappingRuleStrArr.length];
        // 格式为： FIELD_NAME_KEY@CACHE_KEY  或者  origField->mappedField@CACHE_KEY
        for (int i = 0; i < cacheArr.length; i++) {
            String[] temp = mappingRuleStrArr[i].split("@");
            cacheArr[i] = temp[1];
            stabilityUiDataPool.forceLoadCacheIfNecessary(cacheArr[i]);//请求加载获取内容

            if (temp[0].indexOf("->") == -1) {
                sourceArr[i] = temp[0];
                targetArr[i] = temp[0];
            } else {
                String[] temp1 = temp[0].split("->");
                sourceArr[i] = temp1[0];
                targetArr[i] = temp1[1];
            }
        }

        for (int j = 0; j < cacheArr.length; j++) {
            String mappingValue = stabilityUiDataPool.getValue(cacheArr[j], (String) oriDataMap.get(sourceArr[j]));
            oriDataMap.put(targetArr[j], mappingValue);
        }

        return oriDataMap;
    }

}
