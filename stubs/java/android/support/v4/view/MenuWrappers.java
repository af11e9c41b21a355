/*
 * STAND-IN helper for ActionBarSherlock 3's compat menus (android.support.v4.view): the app's menu
 * code runs on the platform menus, and this puts a platform Menu, SubMenu or MenuItem under the
 * compat type. Every call goes to the platform object; menus, submenus and items it returns come
 * back under the compat types too.
 */
package android.support.v4.view;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class MenuWrappers {

	private MenuWrappers() {
	}

	public static Menu wrap(android.view.Menu menu) {
		return menu instanceof Menu || menu == null ? (Menu) menu
				: (Menu) wrap(menu, Menu.class, android.view.Menu.class);
	}

	public static SubMenu wrap(android.view.SubMenu subMenu) {
		return subMenu instanceof SubMenu || subMenu == null ? (SubMenu) subMenu
				: (SubMenu) wrap(subMenu, SubMenu.class, android.view.SubMenu.class);
	}

	public static MenuItem wrap(android.view.MenuItem item) {
		return item instanceof MenuItem || item == null ? (MenuItem) item
				: (MenuItem) wrap(item, MenuItem.class, android.view.MenuItem.class);
	}

	private static Object wrap(Object target, Class<?> compatType, Class<?> platformType) {
		return Proxy.newProxyInstance(MenuWrappers.class.getClassLoader(), new Class<?>[] { compatType },
				new Forwarder(target, platformType));
	}

	private static final class Forwarder implements InvocationHandler {

		private final Object target;
		private final Class<?> platformType;

		Forwarder(Object target, Class<?> platformType) {
			this.target = target;
			this.platformType = platformType;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Class<?>[] types = method.getParameterTypes();
			Object[] plain = args == null ? new Object[0] : args.clone();
			for (int i = 0; i < types.length; i++) {
				// a compat parameter type (the click listener class) stands for the platform interface it implements
				if (types[i].getName().startsWith("android.support.v4.")) {
					types[i] = types[i].getInterfaces()[0];
				}
				if (plain[i] != null && Proxy.isProxyClass(plain[i].getClass())
						&& Proxy.getInvocationHandler(plain[i]) instanceof Forwarder) {
					plain[i] = ((Forwarder) Proxy.getInvocationHandler(plain[i])).target;
				}
			}
			Method platform = method.getDeclaringClass() == Object.class ? method
					: platformType.getMethod(method.getName(), types);
			Object result;
			try {
				result = platform.invoke(target, plain);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result == target) {
				return proxy;
			} else if (result instanceof android.view.SubMenu) {
				return wrap((android.view.SubMenu) result);
			} else if (result instanceof android.view.MenuItem) {
				return wrap((android.view.MenuItem) result);
			} else if (result instanceof android.view.Menu) {
				return wrap((android.view.Menu) result);
			}
			return result;
		}
	}
}
