/*
 * Contract for console menu data: a startup load of all module menus, per-role eviction of cached
 * menu output, listing of top-level modules, and building one module's tree as JSON.
 */
package com.tf.quickdev.component.ui.consoletree;

import java.util.List;

import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

public interface ConsoleTreeMenuBuilder {
    /** 初始化所有模块下的所有菜单树 */
    public void init() ;

    /**
     * 删除指定角色下菜单Json对象缓存
     *
     * @param roleId
     */
    public void removeMenuJsonObjectCache(String roleId) ;

    /**
     * 获取模块列表
     */
    public List getModuleInfoList(String userId) ;

    /**
     * 获取某个模块的菜单树
     */
    public JSONObject getMenuItemInModule(String moduleId, String userId, HttpSession session) ;

}
