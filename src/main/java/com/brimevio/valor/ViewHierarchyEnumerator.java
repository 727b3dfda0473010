package com.brimevio.valor;

import android.view.View;
import android.view.ViewGroup;

import java.util.Enumeration;
import java.util.Stack;

/**
 * Pre-order walk over the descendants of a view. The root itself is never returned, and a root
 * that is not a group yields nothing. Child indices are read live, so adding or removing children
 * mid-walk skips or repeats views.
 */
public class ViewHierarchyEnumerator implements Enumeration<View> {

	/**
	 * Work-stack activation frames. Keeps track of where to
	 * pick up enumeration after each (pushed) view child.
	 */
	class Frame {
		ViewGroup mGroup;
		int mChildIter;
		View mView;
		Frame() {
			mGroup = null;
			mView = null;
			mChildIter = -1;
		}
	}

	View mSentinel;

	/**
	 * The work-stack used for pre-order tree traversal.
	 */
	Stack<Frame> mFrames;

	/**
	 * Construct a ViewHierarchyEnumerator.
	 * 
	 * @param view
	 *            The top view of the hierarchy to traverse.
	 */
	ViewHierarchyEnumerator(View view) {
		Frame frame = new Frame();
		this.mFrames = new Stack<Frame>();
		if (ViewGroup.class.isInstance(view)) {
			frame.mGroup = (ViewGroup) view;
			frame.mChildIter = 0;
		} else {
			frame.mView = view;
			frame.mChildIter = -1;
		}
		this.mFrames.add(frame);
	}

	/**
	 * @see Enumeration#hasMoreElements() hasMoreElements
	 */
	public boolean hasMoreElements() {
		boolean hasMoreElements = false;
		if (mFrames.size() < 1) {
			return hasMoreElements;
		}
		Frame frame;
		// Scans every frame, not just the top one, because exhausted frames stay on the stack
		// until nextElement pops them.
		for (int i = mFrames.size() - 1; i >= 0; i--) {
			frame = mFrames.get(i);
			if (frame.mGroup != null && frame.mChildIter < frame.mGroup.getChildCount()) {
				return true;
			}
		}
		return hasMoreElements;
	}

	/**
	 * @see Enumeration#nextElement() nextElement
	 */
	public View nextElement() {
		View as_pre_order_value = null;
		// Call only after hasMoreElements returns true, since peek on an empty stack throws
		// EmptyStackException.
		Frame frame = mFrames.peek();
		if (frame.mGroup != null) {
			// We still need to retrieve that all-to-expensive child at _i_nth
			// index from _this_ group.
			//
			if (frame.mChildIter < frame.mGroup.getChildCount()) {
				View child = frame.mGroup.getChildAt(frame.mChildIter++);
				Frame new_frame = new Frame();
				if (ViewGroup.class.isInstance(child)) {
					new_frame.mChildIter = 0; // Start from the beginning
					new_frame.mGroup = (ViewGroup) child;
				} else {
					new_frame.mView = child;
				}
				mFrames.push(new_frame);
				as_pre_order_value = child;
			} else {
				// We have been through this group one time too many. Pop it!
				// We should also never enter twice here.
				//
				mFrames.pop();
				// Recursion keeps popping exhausted frames until one of them yields a child.
				as_pre_order_value = nextElement();
			}
		} else {
			// A leaf frame has no children to visit. Pop it and move on.
			//
			mFrames.pop();
			as_pre_order_value = nextElement();
		}
		return as_pre_order_value;
	}
}
