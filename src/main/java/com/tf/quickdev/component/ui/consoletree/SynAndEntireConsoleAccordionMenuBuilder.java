/*
 * Reads menu rows from the menu-item table named by FrameworkTableNameSet through a JdbcTemplate
 * and turns them into trees. init() must run first, because it creates both caches. For each
 * active root menu (parent_menu_id '-1'), init stores all active rows of that module in
 * menuItemListMap under the two-character module id. getMenuItemInModule finds a module's root row
 * by menu_id prefix and recurses through child queries to build nested JSON.
 * getTreemenuJsScriptStr builds the same tree as a script string and caches it in
 * menuTreeScriptMap under "moduleId_userId"; reloadTreeMenu and removeMenuJsonObjectCache evict
 * cached entries by key prefix or key suffix.
 */
package com.tf.quickdev.component.ui.consoletree;

import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * description: Menu初始化时，同步一次性加载所有菜单。
 */
public class SynAndEntireConsoleAccordionMenuBuilder implements
        ConsoleTreeMenuBuilder {

    // 以模块ID为key，List类型的值为value存放所有模块菜单信息
    public HashMap menuItemListMap;
    public JdbcTemplate jdbcTemplate;

    // 菜单树脚本缓存，key以模块ID加"_"开头
    private HashMap menuTreeScriptMap;

    private FrameworkTableNameSet frameworkTableNameSet;

    public FrameworkTableNameSet getFrameworkTableNameSet() {
        return frameworkTableNameSet;
    }

    public void setFrameworkTableNameSet(
            FrameworkTableNameSet frameworkTableNameSet) {
        this.frameworkTableNameSet = frameworkTableNameSet;
    }

    /**
     * The module id is the first two characters of a root menu_id, and the same value serves as
     * the prefix. For example, root "0310" gives module "03" and prefix "03".
     */
    @Override
    public void init() {
        menuItemListMap = new HashMap();
        menuTreeScriptMap = new HashMap();
        // 获取所有一级模块ID，特点是parent_menu_id列为-1的记录的menu_id的前两位
        String selectStr = "select substr(menu_id, 1, 2) module_id,substr(menu_id, 1, 2) menu_id_prefix  from "
                + frameworkTableNameSet.getMenuItem()
                + " where PARENT_MENU_ID='-1' and state='Y'";
        // Each element is a row map carrying module_id and menu_id_prefix, which initAllTreeMenu
        // reads back.
        List rootMenuIdList = jdbcTemplate.queryForList(selectStr);
        initAllTreeMenu(rootMenuIdList);
    }

    /**
     * 初始化所有模块下的菜单树
     */
    public void initAllTreeMenu(List rootMenuIdList) {
        // 根据菜单ID前缀获得各模块的所有菜单信息
        for (int i = 0; i < rootMenuIdList.size(); i++) {
            // Prefix "03" becomes the pattern "03%", which matches "03", "0310", "031001" and so
            // on, sorted by parent then display_order. Each module's list replaces any earlier
            // list under the same key.
            Map moduleMap = (Map) rootMenuIdList.get(i);
            String moduleId = (String) moduleMap.get("module_id");
            String menuIdPrefix = (String) moduleMap.get("menu_id_prefix");
            String menuSelectStr = "select * from "
                    + frameworkTableNameSet.getMenuItem()
                    + " where state='Y' AND menu_id like ? order by parent_menu_id,display_order";
            List menuNodeList = jdbcTemplate.queryForList(menuSelectStr, menuIdPrefix + "%");
            menuItemListMap.put(moduleId, menuNodeList);
        }
    };

    /**
     * 重新加载某一个模块的菜单树
     *
     * @param moduleId
     */
    public void reloadTreeMenu(String moduleId) {

        // 重新初始化该模块菜单树
        List rootMenuIdList = new ArrayList();
        // Builds a one-entry list in the same row shape that init produces, so initAllTreeMenu can
        // be reused; the module id doubles as the prefix.
        Map moduleMap = new HashMap();
        moduleMap.put("module_id", moduleId);
        moduleMap.put("menu_id_prefix", moduleId);
        rootMenuIdList.add(moduleMap);
        initAllTreeMenu(rootMenuIdList);

        // 将menuTreeScriptMap中存放与modulId对应的菜单树数据删除
        String[] keyArr = (String[]) menuTreeScriptMap.keySet().toArray(
                new String[0]);
        // The keys are copied to an array first, so entries can be removed without changing the
        // key set while it is being walked.
        for (int j = 0; j < keyArr.length; j++) {
            // The trailing "_" limits eviction to this module. Module "03" removes "03_u1" but
            // leaves "031_u1" alone.
            if (keyArr[j].startsWith(moduleId + "_")) {
                menuTreeScriptMap.remove(keyArr[j]);
            }

        }
    };

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public String getTreemenuJsScriptStr(String moduleId, String userId,
                                         HttpSession session) {

        // One cached script is kept per module and user pair, for example "03_u1".
        String scriptKey = moduleId + "_" + userId;
        // The script is built once per key, and later calls return the cached string until an
        // eviction method removes it.
        if (!menuTreeScriptMap.containsKey(scriptKey)) {
            menuTreeScriptMap.put(scriptKey, transformToTreeMenuJsScriptStr(moduleId, userId));
        }
        return (String) menuTreeScriptMap.get(scriptKey);
    }

    /**
     * 使用结合页面上treemenu脚本将传进来 的模块信息转换成其菜单树脚本.
     *
     * @param moduleId
     * @param userId
     * @return
     */
    private String transformToTreeMenuJsScriptStr(String moduleId, String userId) {
        String menuIdPrefix = moduleId;
        String menuSelectStr = "select * from "
                + frameworkTableNameSet.getMenuItem()
                + " where state='Y' AND menu_id like ? and  parent_menu_id=-1";
        // If the module has no active root row, the list is empty and get(0) throws
        // IndexOutOfBoundsException. If there are several root rows, only the first is used.
        List menuItemList = jdbcTemplate.queryForList(menuSelectStr, menuIdPrefix + "%");
        String rootMenuItemId = (String) ((Map) menuItemList.get(0))
                .get("menu_id");
        Map menuItemMap = getMenuItemMap(rootMenuItemId, userId, true);
        String jsScriptStr = (String) menuItemMap.get("htmlStr");
        return jsScriptStr;

    }

    /**
     * 递归生成菜单项及其子菜单的树脚本，结果存放在返回Map的"htmlStr"中
     *
     * @param menuId
     * @param userId
     * @param isRoot
     * @return
     */
    private Map getMenuItemMap(String menuId, String userId, boolean isRoot) {

        // 1.获取菜单记录
        String selectStr = "select * from "
                + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
        // queryForMap expects exactly one row, so an unknown menu_id makes Spring throw. This
        // lookup has no state filter; only the children below are limited to state 'Y'.
        Map menuItemMap = jdbcTemplate.queryForMap(selectStr, menuId);

        // 2.获取下属的子菜单
        String subSelectStr = "select menu_id from "
                + frameworkTableNameSet.getMenuItem()
                + " where state='Y' AND parent_menu_id=? order by display_order";
        // Every node costs two queries (its own row and its child ids), so the query count grows
        // with the size of the tree.
        List<String> subMenuItemIdList = jdbcTemplate.query(subSelectStr,
                new Object[]{menuId}, new ListOfOneStringFieldRowMapper());

        // 格式合成
        int subCount = subMenuItemIdList.size();
        boolean haveChildren = subCount != 0;
        List subMenuItemList = new ArrayList();

        StringBuffer buf = new StringBuffer();
        buf.append("{");
        buf.append("'id':'" + menuItemMap.get("menu_id") + "',");
        String iconStr = (String) menuItemMap.get("icon");
        String typeValue = "";
        // The root is always typed "root", even when it has children. Other items are "node" if
        // they have children and "leaf" if they do not.
        if (isRoot) {
            typeValue = "root";
            buf.append("'type':'root',");
        } else {
            typeValue = haveChildren ? "node" : "leaf";
            buf.append("'type':'" + typeValue + "',");
        }
        // 用户未定义icon的话就按照默认设置
        if (iconStr == null || iconStr.trim().equals("")) {
            // A missing or blank icon falls back to the type name, for example "leaf.png" or
            // "root.png".
            iconStr = typeValue + ".png";
        }
        // Column values are concatenated as they are, so a null column shows up as the text null
        // inside the quotes.
        buf.append("'text':'" + menuItemMap.get("menu_title") + "',");
        buf.append("'title':'" + menuItemMap.get("menu_title") + "',");
        buf.append("'icon':'" + iconStr + "',");
        buf.append("'action':'" + menuItemMap.get("start_url") + "'");
        // Child fragments are joined with commas in display_order, so three children give
        // "'nodes':[{...},{...},{...}]"; a leaf gets no nodes key.
        if (haveChildren) {
            buf.append(",'nodes':[");
            for (int i = 0; i < subCount; i++) {
                String subMenuItemId = (String) subMenuItemIdList.get(i);
                Map subMenuItemMap = this.getMenuItemMap(subMenuItemId, userId,
                        false);
                subMenuItemList.add(subMenuItemMap);
                buf.append(subMenuItemMap.get("htmlStr"));
                if (i < subCount - 1) {
                    buf.append(",");
                }
            }
            buf.append("]");
        }
        buf.append("}");
        // The finished fragment is stored in the fetched row map, which is how the recursive
        // caller reads each child's text.
        menuItemMap.put("htmlStr", buf.toString());
        return menuItemMap;
    }

    /**
     * 获取模块信息列表
     *
     * @param userId 用户ID
     * @return
     */
    @Override
    public List getModuleInfoList(String userId) {
        StringBuffer sql = new StringBuffer();
        // Cutting menu_id to two characters makes each row's menu_id equal to the module id that
        // init and getMenuItemInModule use.
        sql.append(" select substr(menu_id, 1, 2) as menu_id,display_order,menu_title,start_url,icon ");
        sql.append(" from "
                + frameworkTableNameSet.getMenuItem()
                + " w where w.parent_menu_id='-1' AND state='Y' ");
        sql.append(" order by display_order asc");
        return jdbcTemplate.queryForList(sql.toString());
    }

    /**
     * 获取某个模块的菜单树
     */
    @Override
    public JSONObject getMenuItemInModule(String moduleId, String userId,
                                          HttpSession session) {
        // Uses the same root lookup as the script builder, but with no cache, so every call
        // queries the database again.
        String menuIdPrefix = moduleId;
        String menuSelectStr = "select * from "
                + frameworkTableNameSet.getMenuItem()
                + " where state='Y' AND menu_id like ? and  parent_menu_id=-1";
        List menuItemList = jdbcTemplate.queryForList(menuSelectStr, menuIdPrefix + "%");
        String rootMenuItemId = (String) ((Map) menuItemList.get(0))
                .get("menu_id");

        return getMenuItemJSONObject(rootMenuItemId, userId, true);

    }

    /**
     * 递归生成菜单项及其子菜单的Json对象
     *
     * @param menuId
     * @param userId
     * @param isRoot
     * @return
     */
    private JSONObject getMenuItemJSONObject(String menuId, String userId,
                                             boolean isRoot) {

        // 1.获取菜单记录
        String selectStr = "select * from "
                + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
        Map menuItemMap = jdbcTemplate.queryForMap(selectStr, menuId);

        // 2.获取下属的子菜单
        String subSelectStr = "select menu_id from "
                + frameworkTableNameSet.getMenuItem()
                + " where state='Y' AND parent_menu_id=? order by display_order";
        List<String> subMenuItemIdList = jdbcTemplate.query(subSelectStr,
                new Object[]{menuId}, new ListOfOneStringFieldRowMapper());

        // 合成
        int subCount = subMenuItemIdList.size();
        boolean haveChildren = subCount != 0;
        // The JSON keys are menuId, name, icon and page. Unlike the script form, the icon is
        // passed through with no default.
        JSONObject menuJSonObject = new JSONObject();
        List subMenuItemList = new ArrayList();
        menuJSonObject.put("menuId", menuItemMap.get("menu_id"));
        menuJSonObject.put("name", menuItemMap.get("menu_title"));
        menuJSonObject.put("icon", menuItemMap.get("icon"));
        menuJSonObject.put("page", menuItemMap.get("start_url"));
        if (haveChildren) {
            JSONObject[] childrenArr = new JSONObject[subCount];
            for (int i = 0; i < subCount; i++) {
                String subMenuItemId = (String) subMenuItemIdList.get(i);
                childrenArr[i] = this.getMenuItemJSONObject(subMenuItemId,
                        userId, false);
            }
            menuJSonObject.put("children", childrenArr);
        } else {
            // Leaves get an empty children array, so every object carries a children key.
            menuJSonObject.put("children", new JSONObject[0]);
        }
        return menuJSonObject;
    }

    /**
     * 将指定角色下菜单Json对象移除
     *
     * @param roleId
     */
    @Override
    public void removeMenuJsonObjectCache(String roleId) {

        // Evicts entries from the script cache whose key ends in "_" plus roleId. It uses the same
        // snapshot-then-remove pattern as reloadTreeMenu.
        Object[] menuJsArr = menuTreeScriptMap.keySet().toArray();
        for (int i = 0; i < menuJsArr.length; i++) {
            if (menuJsArr[i].toString().endsWith("_" + roleId)) {
                menuTreeScriptMap.remove(menuJsArr[i]);
            }
        }
    };

}
