/*
 * Declares abstract operations on untyped transition objects for subclasses, and implements
 * view-tree helpers that work with them. The helpers collect the visible views to use as targets
 * and map the strings pb4.O returns to views. They also compute a view's bounds in screen
 * coordinates and reassign those strings on shared elements through pb4.Q0. s, x and y defer part
 * of that reassignment through PreDrawHelper.runOnPreDraw, and y restores the original strings in
 * its deferred step.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class r61 {
  public abstract void a(Object transition, View view);

  public abstract void b(Object transition, ArrayList<View> views);

  public abstract void c(ViewGroup sceneRoot, Object transition);

  public abstract boolean e(Object transition);

  public abstract Object B(Object transition);

  /**
   * Walks depth-first. An invisible view is skipped together with its subtree. A ViewGroup that
   * TransitionGroupUtil accepts is added whole without descending; other ViewGroups are not added
   * themselves and only contribute their descendants. Non-group views are added directly.
   */
  public void f(ArrayList<View> views, View node) {
    if (node.getVisibility() != View.VISIBLE) {
      return;
    }
    if (node instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) node;
      if (TransitionGroupUtil.isTransitionGroup(viewGroup)) {
        views.add(viewGroup);
      } else {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
          f(views, viewGroup.getChildAt(i));
        }
      }
    } else {
      views.add(node);
    }
  }

  public abstract Object g(Object transition);

  /**
   * Visits every visible view, parents before children, and puts each view with a non-null pb4.O
   * string under that key. A later view with the same key replaces an earlier one.
   */
  public void j(Map<String, View> transitionNames, View node) {
    if (node.getVisibility() != View.VISIBLE) {
      return;
    }
    String name = pb4.O(node);
    if (name != null) {
      transitionNames.put(name, node);
    }
    if (node instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) node;
      int count = viewGroup.getChildCount();
      for (int i = 0; i < count; i++) {
        j(transitionNames, viewGroup.getChildAt(i));
      }
    }
  }

  public abstract Object m(Object transition1, Object transition2, Object transition3);

  /**
   * Reverse lookup: returns the first key, in the map's iteration order, whose value equals value,
   * or null when none does. value must not be null.
   */
  public static String i(Map<String, String> map, String value) {
    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (value.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    return null;
  }

  public abstract Object n(Object transition1, Object sharedTransition, Object exitTransition);

  /**
   * The epicenter is left untouched unless pb4.Y(view) is true.
   */
  public void k(View view, Rect epicenter) {
    if (!pb4.Y(view)) {
      return;
    }
    RectF epicenterBounds = new RectF();
    // Grab the size of the view before any Transform matrices are applied
    epicenterBounds.set(0, 0, view.getWidth(), view.getHeight());
    // The view's own matrix is applied to its local bounds, and the result is then shifted by the
    // view's position in its parent.
    view.getMatrix().mapRect(epicenterBounds);

    epicenterBounds.offset(view.getLeft(), view.getTop());
    ViewParent parent = view.getParent();
    // Each ancestor subtracts its scroll, applies its matrix and adds its own position. For
    // example, with identity matrices, a view at left 10 inside a parent scrolled by 4 that sits
    // at left 20 ends at left 26.
    while (parent instanceof View) {
      View parentView = (View) parent;
      epicenterBounds.offset(-parentView.getScrollX(), -parentView.getScrollY());
      parentView.getMatrix().mapRect(epicenterBounds);
      epicenterBounds.offset(parentView.getLeft(), parentView.getTop());
      parent = parentView.getParent();
    }

    // Adding the root view's screen location turns the bounds into screen coordinates, which are
    // then rounded to whole pixels.
    int[] screenLocation = new int[2];
    view.getRootView().getLocationOnScreen(screenLocation);
    epicenterBounds.offset(screenLocation[0], screenLocation[1]);

    epicenter.set(
        Math.round(epicenterBounds.left),
        Math.round(epicenterBounds.top),
        Math.round(epicenterBounds.right),
        Math.round(epicenterBounds.bottom));
  }

  /**
   * Returns the pb4.O results in list order, nulls included, and passes null to pb4.Q0 for each
   * view.
   */
  public ArrayList<String> o(ArrayList<View> views) {
    ArrayList<String> transitionNames = new ArrayList<>();
    int numViews = views.size();
    for (int i = 0; i < numViews; i++) {
      View view = views.get(i);
      transitionNames.add(pb4.O(view));
      pb4.Q0(view, null);
    }
    return transitionNames;
  }

  public abstract void p(Object transition, View view);

  public abstract void q(Object transition, ArrayList<View> sharedElements, ArrayList<View> originalSharedElements);

  public abstract void r(Object transition, View target, ArrayList<View> subTargets);

  /**
   * In the deferred step, each element receives the nameOverride value keyed by its current
   * string; a key that is absent gives null.
   */
  public void s(ViewGroup sceneRoot, final ArrayList<View> element, final Map<String, String> nameOverride) {
    PreDrawHelper.runOnPreDraw(
        sceneRoot,
        new Runnable() {
          @Override
          public void run() {
            int numElements = element.size();
            for (int i = 0; i < numElements; i++) {
              View sharedElement = element.get(i);
              String transitionName = pb4.O(sharedElement);
              pb4.Q0(sharedElement, nameOverride.get(transitionName));
            }
          }
        });
  }

  public abstract void A(Object transition, ArrayList<View> oldTargets, ArrayList<View> newTargets);

  public abstract void t(final Object nonExistentView, Object sharedElementTransition,
      final ArrayList<View> sharedElements, final Object viewTransition, final ArrayList<View> disappearingViews, final Object viewsTransition,
      final ArrayList<View> hiddenViews);

  public abstract void u(Object transition, Rect rect);

  public abstract void v(Object transition, View namedView);

  /**
   * Ignores the fragment, transition and listener, and runs the runnable immediately on the
   * calling thread.
   */
  public void w(Fragment inFragment, Object transition, final OnCompleteListener listener, Runnable runnable) {
    runnable.run();
  }

  /**
   * The inverse of s: the deferred step uses i to find the key whose value matches each view's
   * string. Views whose string is null are left as they are.
   */
  public void x(View epicenterView, final ArrayList<View> element, final Map<String, String> nameOverride) {
    PreDrawHelper.runOnPreDraw(epicenterView, new Runnable() {
      @Override
      public void run() {
        int numElements = element.size();
        for (int i = 0; i < numElements; i++) {
          View sharedElement = element.get(i);
          String transitionName = pb4.O(sharedElement);
          if (transitionName != null) {
            pb4.Q0(sharedElement, r61.i(nameOverride, transitionName));
          }
        }
      }
    });
  }

  public void y(
      View sceneRoot,
      ArrayList<View> sharedElementsIn,
      ArrayList<View> sharedElementsOut,
      ArrayList<String> sharedElementNames,
      Map<String, String> nameOverrides) {
    // The count comes from sharedElementsOut, so sharedElementsIn and sharedElementNames need at
    // least that many entries.
    final int count = sharedElementsOut.size();
    final ArrayList<String> originalIn = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      View viewOut = sharedElementsIn.get(i);
      String name = pb4.O(viewOut);
      originalIn.add(name);
      // Every non-null name must be a key in nameOverrides, otherwise inName.equals throws. The
      // in-view gets null, and the first out-view whose entry in sharedElementNames matches the
      // override receives the in-view's name.
      if (name != null) {
        pb4.Q0(viewOut, null);
        String inName = nameOverrides.get(name);
        for (int j = 0; j < count; j++) {
          if (inName.equals(sharedElementNames.get(j))) {
            pb4.Q0(sharedElementsOut.get(j), name);
            break;
          }
        }
      }
    }

    // The deferred step restores each out-view's entry from sharedElementNames and each in-view's
    // original string saved in originalIn.
    PreDrawHelper.runOnPreDraw(
        sceneRoot,
        new Runnable() {
          @Override
          public void run() {
            for (int i = 0; i < count; i++) {
              pb4.Q0(sharedElementsOut.get(i), sharedElementNames.get(i));
              pb4.Q0(sharedElementsIn.get(i), originalIn.get(i));
            }
          }
        });
  }

  public abstract void z(Object transition, View node, ArrayList<View> views);

  /**
   * Treats null and empty lists alike.
   */
  public static boolean l(List list) {
    return list == null || list.isEmpty();
  }

  /**
   * Compares by identity (==) and checks only the first length entries.
   */
  public static boolean h(List<View> views, View view, int length) {
    for (int i = 0; i < length; i++) {
      View v = views.get(i);
      if (v == view) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds view when its pb4.O string is non-null, then scans breadth-first over the entries
   * appended during this call. For example, with list [A], calling d on B, which has a non-null
   * string and children C (non-null) and D (null), gives [A, B, C], and D's subtree is not
   * searched.
   */
  public static void d(List<View> transitioningViews, View view) {
    int viewCount = transitioningViews.size();
    if (h(transitioningViews, view, viewCount)) {
      return; // This view has already been added
    }
    if (pb4.O(view) != null) {
      transitioningViews.add(view);
    }
    for (int i = viewCount; i < transitioningViews.size(); i++) {
      view = transitioningViews.get(i);
      if (view instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) view;
        final int count = viewGroup.getChildCount();
        for (int j = 0; j < count; j++) {
          View child = viewGroup.getChildAt(j);
          // The duplicate check covers only the entries present before this call.
          if (!h(transitioningViews, child, viewCount)) { // avoid duplicates
            if (pb4.O(child) != null) {
              transitioningViews.add(child);
            }
          }
        }
      }
    }
  }
}
