/*
 * Serves two AJAX endpoints that read the logged-in user's id from the session attribute "user_id"
 * and pass it to the injected ConsoleTreeMenuBuilder. One returns a single module's menu tree as a
 * JSON object; the other wraps the list of top-level modules in a Data object under the key
 * "moduleList".
 */
package com.tf.quickdev.component.ui.consoletree;

import com.tf.quickdev.mvc.Data;
import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Url;

import java.util.List;

import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;

@Controller
public class ConsoleTreeController {

    @Autowired
    private ConsoleTreeMenuBuilder consoleAccordionMenuBuilder;

    /**
     * 在指定Module中获取菜单Json数据
     */

    @Url("GetMenuItemData.ajax")
    public JSONObject getMenuItemData(String moduleId, HttpSession session, String consoleType) {
        // A session without a "user_id" attribute yields null here, and that null is passed on to
        // the builder unchanged.
        String userId = (String) session.getAttribute("user_id");
        JSONObject menuJson = consoleAccordionMenuBuilder.getMenuItemInModule(moduleId, userId, session);
        return menuJson;
    }

    /**
     * 获取模块列表
     *
     * @param session
     * @return 模块列表
     */
    @Url("GetModuleList.ajax")
    @Ajax
    public Data getModuleList(HttpSession session) {
        String userId = (String) session.getAttribute("user_id");
        List moduleList = consoleAccordionMenuBuilder.getModuleInfoList(userId);
        Data vd = new Data();
        vd.add("moduleList", moduleList);
        return vd;
    }

}
