/*
 * Checks that each request and response message survives an XML round trip. messages() builds a
 * request class name and a response class name from each entry of MESSAGES, and JUnit creates one
 * test instance per name. The test creates the bean by reflection, and fill() calls every
 * one-argument setter with a value from sample(). sample() builds nested beans and collection
 * items by calling fill() again. The instance's counter is shared by all these calls, so every
 * value in a bean is distinct.
 */
package qnext.xml.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import qnext.a.a.b.e.EntryTarget;
import qnext.a.a.b.e.JarItem;
import qnext.a.a.b.e.ProxyTo;
import qnext.a.a.b.e.ResourceFieldTo;
import qnext.a.a.b.e.ResourceItemTo;
import qnext.a.a.b.e.ResourceMapItemTo;
import qnext.a.a.b.e.ResourceQueryCriteriaTo;
import qnext.a.a.b.e.SearchItemTo;
import qnext.a.a.b.e.UrlTo;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.e.UserValueTo;
import qnext.xml.redirect.core.Request;

/**
 * The codec's own rule, over the whole message table: every request and response bean, filled
 * in every field, goes through the default codec (as RedirectClient uses it) and comes back
 * as a bean of the same type that encodes to the same XML.
 */
@RunWith(Parameterized.class)
public class MessageXmlCodecTest {

	/**
	 * Each name yields two runs, its request and its response, so these 24 names give 48 runs.
	 */
	private static final String[] MESSAGES = { "CrcBlock", "CreateAccount", "GetProxies", "GetUserNames",
		"GetUserValues", "GetWebmailContacts", "LocateResource", "LoginAccount", "LogoutAccount", "ProxySet",
		"ProxyTest", "RegisterResource", "SearchResource", "SearchUsers", "SendFeedback", "SendStockMessage",
		"SetUserDetails", "SetUserValues", "UnregisterResource", "UrlList", "UserRedirect", "UserValidate",
		"VersionList", "WebSessionValidate" };

	/** Element type of each collection property, by property name. */
	private static final Map<String, Class> ITEMS = new HashMap<String, Class>();
	static {
		// Collection setters do not reveal their element type at run time, so sample() looks it up
		// here by property name; every collection property of any message must be listed.
		for (String p : new String[] { "uidList", "globalResourceList" })
			ITEMS.put(p, Integer.class);
		for (String p : new String[] { "valueKeys", "userValueKeys", "recipients", "updateServers" })
			ITEMS.put(p, String.class);
		for (String p : new String[] { "users", "contacts", "proxyUsers", "validatedUsers", "contactList" })
			ITEMS.put(p, UserTo.class);
		ITEMS.put("proxyList", ProxyTo.class);
		ITEMS.put("proxies", ProxyTo.class);
		ITEMS.put("localResourceList", ResourceItemTo.class);
		ITEMS.put("searchItems", SearchItemTo.class);
		ITEMS.put("userValues", UserValueTo.class);
		ITEMS.put("resourceMap", ResourceMapItemTo.class);
		// The items of this list are arrays, which sample() fills through its ResourceFieldTo[]
		// branch.
		ITEMS.put("resources", ResourceFieldTo[].class);
		ITEMS.put("urlList", UrlTo.class);
		ITEMS.put("jars", JarItem.class);
		ITEMS.put("criteria", ResourceQueryCriteriaTo.class);
	}

	@Parameters(name = "{0}")
	public static Collection<Object[]> messages() {
		List<Object[]> result = new ArrayList<Object[]>();
		for (String m : MESSAGES) {
			// Requests and responses live in different packages; for example "UrlList" gives
			// qnext.a.a.b.request.UrlListRequest and qnext.protocol.response.UrlListResponse.
			result.add(new Object[] { "qnext.a.a.b.request." + m + "Request" });
			result.add(new Object[] { "qnext.protocol.response." + m + "Response" });
		}
		return result;
	}

	private final String beanClass;
	/**
	 * JUnit makes a new instance for each run, so numbering starts again at 1 for each bean class.
	 */
	private int counter = 0;

	public MessageXmlCodecTest(String beanClass) {
		this.beanClass = beanClass;
	}

	@Test
	public void encodesAndDecodesBackToTheSameBean() throws Exception {
		// The cast requires every message class, request or response, to implement Request.
		Request bean = (Request) fill(Class.forName(beanClass).getDeclaredConstructor().newInstance());
		CodecListener codec = CodecFactory.createDefaultCodec();

		byte[] xml = codec.serialize(bean);
		Request decoded = codec.decode(xml);

		// The decoder must rebuild the exact class from the XML alone.
		assertSame(bean.getClass(), decoded.getClass());
		// The test compares the XML from both encodings as text, so a failure shows the differing
		// XML.
		assertEquals(new String(xml, StandardCharsets.UTF_8),
			new String(codec.serialize(decoded), StandardCharsets.UTF_8));
	}

	/**
	 * Calls every setter of bean with a distinct sample value; collections get two items.
	 */
	private Object fill(Object bean) throws Exception {
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
				// Turns the setter name into the property name used as the key of ITEMS, for
				// example setUidList gives "uidList".
				String property = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
				m.invoke(bean, sample(m.getParameterTypes()[0], property));
			}
		}
		return bean;
	}

	private Object sample(Class type, String property) throws Exception {
		// Every call takes the next number, so two values of the same type never repeat; for
		// example, the two items of a list get n and n+1.
		int n = ++counter;
		if (type == Integer.class)
			return Integer.valueOf(n);
		// The markup characters and the non-ASCII letter make the round trip exercise escaping and
		// UTF-8.
		if (type == String.class)
			return "v" + n + " <&\"é>";
		if (type == Boolean.class)
			return Boolean.valueOf(n % 2 == 0);
		if (type == Date.class)
			return new Date(1000000L * n);
		if (type == byte[].class)
			return new byte[] { (byte) n, 0, -1, 'x' };
		if (type == ResourceFieldTo[].class)
			return new ResourceFieldTo[] { (ResourceFieldTo) fill(new ResourceFieldTo()), (ResourceFieldTo) fill(new ResourceFieldTo()) };
		if (type == HashMap.class) {
			HashMap map = new HashMap();
			map.put("key" + n, "value" + n);
			return map;
		}
		if (Collection.class.isAssignableFrom(type)) {
			Class item = ITEMS.get(property);
			List list = new ArrayList();
			list.add(sample(item, property));
			list.add(sample(item, property));
			return list;
		}
		// Any other type is treated as a bean with a no-argument constructor and filled
		// recursively.
		return fill(type.getDeclaredConstructor().newInstance());
	}
}
