package com.mivorio.dev663317.app656589;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenuItem;

// A track's context menu, as a long press on its row brings it up: the screen fills it for the
// track, and the item titled titleId is chosen.
final class TrackContextMenu {
	private TrackContextMenu() {
	}

	static void choose(Activity screen, int track, int titleId) {
		final List<MenuItem> chosen = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(TrackContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
			(proxy, method, args) -> {
				// Only the add(group, id, order, title) forms take four arguments, and a
				// CharSequence title never equals the Integer titleId.
				if (method.getName().equals("add") && args.length == 4) {
					RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
					item.setGroupId((Integer) args[0]);
					if (args[3].equals(titleId)) {
						chosen.add(item);
					}
					return item;
				}
				// Calls that return the menu get the proxy back so chains continue; everything
				// else returns null.
				return method.getReturnType() == ContextMenu.class ? proxy : null;
			});
		((PlaylistAdapter.OnItemContextMenuListener) screen).onCreateItemContextMenu(menu, track);
		// Throws IndexOutOfBoundsException when no added item had titleId.
		screen.onContextItemSelected(chosen.get(0));
	}
}
