package com.tf.quickdev;

import com.tf.quickdev.component.ui.datapool.DictManagerInterface;
import com.tf.quickdev.mvc.OursenDispatcherServlet;

import javax.servlet.ServletContextEvent;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the application once, as web.xml joins it: the Spring XML config through ContextLoaderListener (with the
 * tests' loader beans beside it) and OursenDispatcherServlet, on the real MariaDB and Redis. The tests' rows use
 * names that start with T_ (menus: Z), and their tables test_dept and test_emp; all are removed before each test and after each class,
 * and Redis's dictionary versions loaded again from the database.
 */
public abstract class QuickdevTestSupport {

	protected static MockServletContext servletContext;

	protected static OursenDispatcherServlet dispatcher;

	@BeforeClass
	public static void startApplication() throws Exception {
		// Static state lasts across test classes in one JVM, so the application starts only once.
		if (servletContext != null) {
			return;
		}
		servletContext = new MockServletContext();
		// The locations are separated by spaces, and test-context.xml adds the tests' loader
		// beans.
		servletContext.addInitParameter("contextConfigLocation", "classpath:applicationContext.xml classpath:test-context.xml");
		// This must come first, because the dispatcher's init reads the root context that this
		// registers.
		new ContextLoaderListener().contextInitialized(new ServletContextEvent(servletContext));
		dispatcher = new OursenDispatcherServlet();
		dispatcher.init(new MockServletConfig(servletContext));
		// "if not exists" lets reruns work on the same database.
		jdbc().execute("create table if not exists test_dept (id varchar(10) primary key, name varchar(50), parent_id varchar(10),"
				+ " ord int, budget decimal(10,2), created datetime)");
		jdbc().execute("create table if not exists test_emp (id varchar(10) primary key, name varchar(50), dept_id varchar(10), ord int)");
	}

	@Before
	public void startWithoutTestRows() {
		// Cleaning before each test as well keeps rows left by an aborted run out.
		removeTestRows();
	}

	@AfterClass
	public static void removeTestRows() {
		// The backslash escapes "_", which LIKE otherwise treats as any one character, so 'T\_%'
		// matches T_DEPT but not TX.
		jdbc().update("delete from FW_STABILITY_DATA_POOL where cache_name like 'T\\_%'");
		jdbc().update("delete from fw_sql_option where name like 'T\\_%'");
		jdbc().update("delete from fw_sequence_info where sequence_name like 'T\\_%'");
		// The menu test rows use a Z prefix instead.
		jdbc().update("delete from fw_menu_item where menu_id like 'Z%'");
		jdbc().update("delete from test_dept");
		jdbc().update("delete from test_emp");
		((DictManagerInterface) context().getBean("dictManagerInterface")).modifyDictVersion("no_such_table");
	}

	protected static WebApplicationContext context() {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
	}

	protected static <T> T bean(Class<T> beanClass) {
		return context().getBean(beanClass);
	}

	protected static JdbcTemplate jdbc() {
		return bean(JdbcTemplate.class);
	}

	/** test_dept: 0 总部 (root) with 1 研发 and 2 销售, 1 with 11 后端; test_emp: e1 张三 in 1, e2 李四 in 11 */
	protected static void insertDepartments() {
		// The tree is 0 (parent -1) to 1 to 11, and 0 to 2. Only row 0 has a created value.
		jdbc().update("insert into test_dept values ('0','总部','-1',0,100.5,'2024-01-02 03:04:05'),('1','研发','0',1,20,null),"
				+ "('2','销售','0',2,30.25,null),('11','后端','1',1,5,null)");
		jdbc().update("insert into test_emp values ('e1','张三','1',1),('e2','李四','11',1)");
	}

	/** inserts a pool row on test_dept (id, name) with an old change stamp */
	protected static void insertPoolCache(String cacheName, String neverChange, String whetherStable, String whereClause,
			String extraFields) {
		// The arguments follow the column order: cacheName, extraFields, whereClause, neverChange,
		// whetherStable.
		jdbc().update("insert into FW_STABILITY_DATA_POOL (cache_name, table_name, key_field_name, value_field_name, extra_fields,"
				+ " where_clause, never_change, whether_stable, effective_flag, change_stamp)"
				+ " values (?, 'test_dept', 'id', 'name', ?, ?, ?, ?, 'Y', '2020-01-01 00:00:00')", cacheName, extraFields,
				whereClause, neverChange, whetherStable);
	}

	/** inserts a never-changing tree cache built by the loader bean, rooted at test_dept '0' */
	protected static void insertTreeCache(String cacheName, String loaderBeanId) {
		// The cache is rooted at id '0', with never_change Y and whether_stable N.
		jdbc().update("insert into FW_STABILITY_DATA_POOL (cache_name, table_name, tree_node_loader_bean_id, root_tree_node_id,"
				+ " root_tree_node_name, never_change, whether_stable, effective_flag, change_stamp)"
				+ " values (?, 'test_dept', ?, '0', '根', 'Y', 'N', 'Y', '2020-01-01 00:00:00')", cacheName, loaderBeanId);
	}

	/** GETs the url through the dispatcher, with the parameters name1, value1, ... */
	protected static MockHttpServletResponse request(String url, String... paramNamesAndValues) throws Exception {
		// The "any" segment has no effect, because the dispatcher reads only the last segment.
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/quickdev/any/" + url);
		request.setContextPath("/quickdev");
		// Names and values come in pairs, and an odd count throws on the last name.
		for (int i = 0; i < paramNamesAndValues.length; i += 2) {
			request.addParameter(paramNamesAndValues[i], paramNamesAndValues[i + 1]);
		}
		return request(request);
	}

	protected static MockHttpServletResponse request(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// This resolves to the public service(ServletRequest, ServletResponse), which reaches the
		// overridden method.
		dispatcher.service(request, response);
		return response;
	}

	/** the JSON (object or array) that the url answers */
	protected static Object json(String url, String... paramNamesAndValues) throws Exception {
		MockHttpServletResponse response = request(url, paramNamesAndValues);
		// toJSON gives a JSONObject or a JSONArray, according to the body's first character.
		return JSONSerializer.toJSON(response.getContentAsString());
	}

	protected static JSONObject jsonObject(String url, String... paramNamesAndValues) throws Exception {
		return (JSONObject) json(url, paramNamesAndValues);
	}
}
