package qnext.client.user;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.theme.ThemeManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import qnext.client.events.PeerEventHandler;
import qnext.client.http.ServiceRegistry;
import qnext.client.server.QnextServer;
import qnext.client.server.ServiceManager;
import qnext.client.server.SocketWriter;

/**
 * Test support: a QnextServer holding only the parts the account, tree, zone and pending code
 * use. Its constructor is not run, so no security manager, UPnP, server layer or plug-in scan
 * comes up; the fields are filled as the constructor would.
 */
public final class TestServer
{
	private TestServer()
	{
	}

	public static QnextServer create() throws Exception
	{
		QnextServer server = allocate(QnextServer.class);
		ThreadGroup group = new ThreadGroup("Test server threads");
		set(server, "self", server);
		set(server, "utilityThreads", group);
		set(server, "debugTokens", new ArrayList());
		set(server, "oemId", Integer.valueOf(1000));
		set(server, "skinName", "brockton");
		set(server, "themeName", "");
		set(server, "installDir", "");
		set(server, "peerEvents", new PeerEventHandler());
		set(server, "httpClient", new ServiceRegistry());
		set(server, "skin", createSkin());
		String[] managers = {"hostServices", "hostConfigurations", "hostClients", "externalNodeMenus", "liveExtensions", "httpApplications"};
		for (int i = 0; i < managers.length; i++)
			set(server, managers[i], new ServiceManager());
		set(server, "localThrottle", new SocketWriter(group, "Test throttle - Localhost", false, 10240));
		set(server, "lanThrottle", new SocketWriter(group, "Test throttle - LAN", false, 10240));
		set(server, "internetThrottle", new SocketWriter(group, "Test throttle - Internet", false, 10240));
		set(server, "proxyThrottle", new SocketWriter(group, "Test throttle - Proxy", true, 24576));
		set(server, "accountManager", new ServiceCollection(server));
		return server;
	}

	/** A skin holding only the string table the model code reads. */
	private static Skin createSkin() throws Exception
	{
		Skin skin = allocate(Skin.class);
		set(skin, "stringTables", new Hashtable());
		set(skin, "themeManager", new ThemeManager(skin));
		Hashtable strings = new Hashtable();
		strings.put("account.status.enter", "<enter a status>");
		strings.put("protocol.state.Offline", "Offline");
		strings.put("node.unknown", "Unknown");
		skin.putStringTable("default", strings);
		return skin;
	}

	/**
	 * An implementation of the interface whose methods named in answers (name, value, ...) return
	 * that value and the others null, false or 0. Each call other than equals, hashCode and
	 * toString is added to calls, when given, as {name, args}.
	 */
	public static <T> T stub(Class<T> type, final List calls, final Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (calls != null && !name.equals("toString"))
					calls.add(new Object[] {name, args == null ? new Object[0] : args});
				for (int i = 0; i < answers.length; i += 2)
				{
					if (answers[i].equals(name))
						return answers[i + 1];
				}
				Class result = method.getReturnType();
				return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
			}
		}));
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		Field field = null;
		for (Class type = target.getClass(); field == null; type = type.getSuperclass())
		{
			try
			{
				field = type.getDeclaredField(name);
			}
			catch (NoSuchFieldException e)
			{
				if (type.getSuperclass() == null)
					throw e;
			}
		}
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Makes an instance without running its constructor or field initializers. */
	public static <T> T allocate(Class<T> type) throws Exception
	{
		Class unsafeClass = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
		return type.cast(allocate.invoke(theUnsafe.get(null), type));
	}
}
