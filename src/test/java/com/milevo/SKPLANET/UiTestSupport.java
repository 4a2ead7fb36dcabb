package com.milevo.SKPLANET;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

/**
 * What tests of the game's threads and screens share: waiting on the main looper, and finding a
 * view by its type.
 */
public final class UiTestSupport {

	private UiTestSupport() {
	}

	/** Idles the main looper until the condition holds, for up to about ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms sleep, about ten seconds; the loop stops as soon as the
		// condition holds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test when the condition still does not hold.
		assertTrue(condition.getAsBoolean());
	}

	/** The first view of the type in the tree, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		// Depth-first: the root is checked before its children, and earlier children before later
		// ones.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
