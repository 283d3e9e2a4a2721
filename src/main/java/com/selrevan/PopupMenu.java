/*
 * An animated popup menu built on PopupWindow, in two layouts: Vertical lists items in a ListView
 * through an adapter, and Horizontal inflates one view per item in a scrolling row. Callers create
 * a subclass, add Items, then call show. show fills the views and hands off to showInternal, which
 * measures the content, places it next to the anchor, clamps it to the visible frame and starts a
 * grow-and-fade animation centred on the anchor. A click passes the Item to the listener; a true
 * return closes the menu at once, while dismiss first plays the reverse animation around the same
 * origin.
 */
package com.selrevan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevan.home_radio.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PopupMenu extends PopupWindow {
    /**
     * One menu entry. id, drawable and title are fixed at construction, while marked, shown as a
     * check mark by both layouts, and tag can change afterwards.
     */
    public static class Item {
        public final int id;
        public final Drawable drawable;
        public final CharSequence title;
        public boolean marked;
        public Object tag;

        public Item(Drawable d, CharSequence title, int id) {
            this.id = id;
            drawable = d;
            this.title = title;
        }

        public Item(Context ctx, int drawableId, CharSequence title, int id) {
            Resources res = ctx.getResources();
            // A drawableId of 0 means no icon, so the resource lookup is skipped and drawable
            // stays null.
            drawable = drawableId == 0 ? null : res.getDrawable(drawableId);
            this.title = title;
            this.id = id;
        }

        public Item(Context ctx, int drawableId, int titleId, int id) {
            Resources res = ctx.getResources();
            drawable = drawableId == 0 ? null : res.getDrawable(drawableId);
            title = res.getString(titleId);
            this.id = id;
        }

        /**
         * Uses the title resource id as the item id as well, so one resource number names both the
         * text and the entry.
         */
        public Item(Context ctx, int drawableId, int titleId) {
            this(ctx, drawableId, titleId, titleId);
        }
    }

    /**
     * A heading row with no icon and id 0. The vertical adapter gives it the separator layout and
     * reports it as disabled, so it cannot be clicked there.
     */
    public static class Separator extends Item {
        public Separator(CharSequence t) {
            super(null, t, 0);
        }
    }

    /**
     * Returning true closes the menu right away without animation; returning false keeps it open.
     */
    public interface OnPopupMenuClickListener {
        boolean onItemClicked(PopupMenu menu, Item item);
    }

    /**
     * Entries in display order. click() and both layouts index into this list by position.
     */
    protected List<Item> items = new ArrayList<>();
    private View anchorView;
    /**
     * The animation pivot relative to the popup's top-left corner. showInternal sets it and
     * dismiss reuses it, so the menu shrinks back toward the point it grew from.
     */
    private int originX, originY;
    /**
     * Set once the closing animation starts, so further dismiss calls do not start it again.
     */
    private boolean dismissing;
    protected Context context;
    protected OnPopupMenuClickListener clickListener;
    /**
     * Animation length in milliseconds; 0 turns off both the opening and the closing animation.
     */
    protected int animTime;
    /**
     * A value of 0 in either dimension means wrap content, up to the size of the visible frame.
     */
    private int desiredWidth, desiredHeight;

    protected PopupMenu(Context c, OnPopupMenuClickListener listener) {
        super(c);
        context = c;
        clickListener = listener;
        // These settings let the window take key events and receive touches outside its bounds.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        animTime = 250;
        try {
            // Scales the 250 ms base by the system window animation scale: 0.5 gives 125, and 0
            // turns animations off. If the setting is missing, 250 stays.
            animTime *= Settings.System.getFloat(c.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE);
        } catch (Settings.SettingNotFoundException e) {
        } catch (NullPointerException e) {
        }

    }

    public int numItems() {
        return items.size();
    }

    public void setTitle(CharSequence title) {
        // Replaces the content area with the title layout, whose root must be a TextView for this
        // cast to hold.
        TextView te = (TextView) setView(R.layout.popup_menu_title);
        te.setText(title);
    }

    public void setTitle(int id) {
        setTitle(context.getText(id));
    }

    public View setView(int layoutId) {
        // Both setView forms clear the content FrameLayout first, so it holds only the newest
        // view.
        FrameLayout fl = getContentView().findViewById(R.id.content);
        fl.removeAllViews();
        // Inflating against the parent with attachToRoot false applies the XML layout params;
        // addView then attaches the view.
        View v = LayoutInflater.from(context).inflate(layoutId, fl, false);
        fl.addView(v);
        return v;
    }

    public View setView(View v, ViewGroup.LayoutParams lp) {
        FrameLayout fl = getContentView().findViewById(R.id.content);
        fl.removeAllViews();
        fl.addView(v, lp);
        return v;
    }

    /**
     * Inflates the layout with no parent and installs it as the whole window content; the
     * subclasses use this to choose their layout.
     */
    protected View setContentView(int layoutId) {
        setContentView(LayoutInflater.from(context).inflate(layoutId, null));
        return getContentView();
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public Item addItem(int drawableId, int titleId, int id) {
        Item itm = new Item(context, drawableId, titleId, id);
        items.add(itm);
        return itm;
    }

    /**
     * @param titleId Item id = titleId
     */
    public Item addItem(int drawableId, int titleId) {
        return addItem(drawableId, titleId, titleId);
    }

    public Item addItem(int drawableId, String title, int id) {
        Item itm = new Item(context, drawableId, title, id);
        items.add(itm);
        return itm;
    }

    public View getAnchorView() {
        return anchorView;
    }

    /**
     * Sizes in pixels, applied when the menu is next measured in showInternal.
     */
    public void setDesiredSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    /**
     * Refreshes the display after a caller changes an item's fields, such as marked.
     */
    public abstract void notifyItemChanged(PopupMenu.Item itm);

    public abstract void show(View anchor);

    private void showInternal(View anchor, boolean showArrow) {
        anchorView = anchor;
        Rect displayFrame = new Rect();
        Rect rcAnchor;
        // With an anchor, the popup is placed against the anchor's rectangle in window
        // coordinates, inside the window's visible frame.
        if (anchor != null) {
            anchor.getWindowVisibleDisplayFrame(displayFrame);
            rcAnchor = new Rect();
            int[] loc = new int[2];
            anchor.getLocationInWindow(loc);
            rcAnchor.set(0, 0, anchor.getWidth(), anchor.getHeight());
            rcAnchor.offset(loc[0], loc[1]);
        } else {
            // Without an anchor, the whole display serves as both the limit and the anchor
            // rectangle, so the menu centres on screen.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            assert wm != null;
            Display d = wm.getDefaultDisplay();
            displayFrame.set(0, 0, d.getWidth(), d.getHeight());
            rcAnchor = displayFrame;
        }
        int maxWidth = displayFrame.width();
        int maxHeight = displayFrame.height();
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        View root = getContentView();
        // A transparent background, so only the layout's own drawables show; clipping off lets the
        // computed coordinates be used as they are.
        setBackgroundDrawable(new ColorDrawable(0));
        setClippingEnabled(false);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // AT_MOST lets the content wrap up to the frame. A desired size gives an EXACTLY spec
        // capped by the frame, e.g. desiredWidth 900 on a 720-wide frame measures exactly 720.
        int measureW;
        if (desiredWidth == 0)
            measureW = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        else
            measureW = View.MeasureSpec.makeMeasureSpec(Math.min(desiredWidth, maxWidth), View.MeasureSpec.EXACTLY);
        int measureH;
        if (desiredHeight == 0)
            measureH = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        else
            measureH = View.MeasureSpec.makeMeasureSpec(Math.min(desiredHeight, maxHeight), View.MeasureSpec.EXACTLY);
        // Measuring before showing lets the window size and placement use the content's real size.
        root.measure(measureW, measureH);
        int rootWidth = root.getMeasuredWidth(), rootHeight = root.getMeasuredHeight();
        setWidth(rootWidth);
        setHeight(rootHeight);
        originX = rcAnchor.centerX();
        originY = rcAnchor.centerY();
        // 5 dp in pixels, e.g. 5*480/160 = 15 at 480 dpi. The popup overlaps the anchor's edge by
        // this amount plus the root's padding.
        int offsetY = 5 * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        int popupX, popupY;
        popupX = originX - rootWidth / 2;
        // An anchor in the upper half of the frame opens the popup below it; otherwise the popup
        // opens above it. E.g. with frame height 1000, an anchor centred at y 300 opens below.
        if (originY < maxHeight / 2)
            popupY = rcAnchor.bottom - offsetY - root.getPaddingTop();
        else
            popupY = rcAnchor.top - rootHeight + offsetY + root.getPaddingBottom();
        // Clamps the popup into the visible frame. The right and bottom checks run last, so they
        // win. E.g. a centre of 700 with width 200 on a 0..720 frame gives 600, which is moved to
        // 520.
        if (popupX < displayFrame.left)
            popupX = displayFrame.left;
        if (popupX + rootWidth > displayFrame.right)
            popupX = displayFrame.right - rootWidth;
        if (popupY < displayFrame.top)
            popupY = displayFrame.top;
        if (popupY + rootHeight > displayFrame.bottom)
            popupY = displayFrame.bottom - rootHeight;
        // Makes the anchor centre relative to the popup and keeps it 1 px inside the content.
        // Continuing the example, 700 - 520 gives an originX of 180.
        originX = originX - popupX;
        originY = originY - popupY;
        originX = Math.max(1, Math.min(rootWidth - 1, originX));
        originY = Math.max(1, Math.min(rootHeight - 1, originY));
        prepareAnimation(root);
        // If the window manager rejects the parent's token, the exception is printed and the menu
        // stays hidden.
        try {
            // Without an anchor, the activity's window is the parent that gives the token.
            showAtLocation(anchor != null ? anchor : ((Activity) context).getWindow().getDecorView(),
                    Gravity.NO_GRAVITY, popupX, popupY);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The opening animation grows from 30% to full size around the origin with a slight overshoot,
     * while fading in over the same animTime.
     */
    private void prepareAnimation(View root) {
        if (animTime != 0) {
            Animation scale = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.ABSOLUTE, originX, Animation.ABSOLUTE, originY);
            scale.setDuration(animTime);
            scale.setInterpolator(new OvershootInterpolator(1f));
            Animation fade = new AlphaAnimation(0f, 1f);
            fade.setInterpolator(new DecelerateInterpolator());
            fade.setDuration(animTime);
            AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(scale);
            animSet.addAnimation(fade);
            root.startAnimation(animSet);
        }
    }

    /**
     * With animations off the window closes at once. Otherwise the shrink-and-fade runs, and the
     * real close happens when it ends.
     */
    public void dismiss() {
        if (animTime == 0)
            super.dismiss();
        else if (!dismissing) {
            dismissing = true;
            View root = getContentView();
            Animation scale = new ScaleAnimation(1f, 0.3f, 1f, 0.3f, Animation.ABSOLUTE, originX, Animation.ABSOLUTE, originY);
            scale.setDuration(animTime);
            Animation fade = new AlphaAnimation(1f, 0.0f);
            fade.setInterpolator(new AccelerateInterpolator());
            fade.setDuration(animTime);
            AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(scale);
            animSet.addAnimation(fade);
            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Dismiss outside the animation callback
                    root.post(() -> {
                        try {
                            // PopupMenu.super reaches PopupWindow.dismiss, which skips this
                            // override and its animation. Failures are printed, not thrown.
                            PopupMenu.super.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            root.startAnimation(animSet);
        }
    }

    /**
     * Closes with no animation and is used after a click the listener accepts. An
     * IllegalArgumentException from closing the window is printed.
     */
    protected void fastDismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    protected void click(int pos) {
        // pos indexes items directly, so the Vertical list first subtracts its header row.
        if (clickListener.onItemClicked(this, items.get(pos)))
            fastDismiss();
    }

    /**
     * Each call builds a new drawable that tints the given resource by press and focus state.
     */
    protected Drawable getButtonDrawable(int id) {
        return new MultiplyDrawable(context, id);
    }

    /**
     * Uses the one drawable for every state and, instead of swapping images, applies a MULTIPLY
     * colour filter. Pressed takes pmItemPressed, focused or selected takes pmItemFocused, and any
     * other state gets no filter.
     */
    private static class MultiplyDrawable extends StateListDrawable {
        private final int colPressed;
        private final int colFocused;
        private int curColor;

        MultiplyDrawable(Context ctx, int id) {
            Resources res = ctx.getResources();
            colPressed = res.getColor(R.color.pmItemPressed);
            colFocused = res.getColor(R.color.pmItemFocused);
            Drawable d = res.getDrawable(id);
            addState(StateSet.WILD_CARD, d);
            selectDrawable(0);
        }

        @Override
        protected boolean onStateChange(int[] state) {
            // 0 means no tint. Pressed is tested first, so it wins over focused or selected.
            int col = 0;
            // The state array is in no order, so each state is matched as a set.
            if (StateSet.stateSetMatches(new int[]{android.R.attr.state_pressed}, state))
                col = colPressed;
            else if (StateSet.stateSetMatches(new int[]{android.R.attr.state_focused}, state) ||
                    StateSet.stateSetMatches(new int[]{android.R.attr.state_selected}, state))
                col = colFocused;
            // The filter is changed and the drawable redrawn only when the colour changes;
            // returning true tells the framework the look changed.
            if (curColor != col) {
                curColor = col;
                Drawable d = getCurrent();
                if (d != null) {
                    if (col == 0)
                        d.clearColorFilter();
                    else
                        d.setColorFilter(curColor, PorterDuff.Mode.MULTIPLY);
                }
                invalidateSelf();
                return true;
            } else
                return false;
        }
    }

    /**
     * The list form. Its adapter is created in show, so notifyItemChanged needs show to have run
     * first.
     */
    public static class Vertical extends PopupMenu {
        private PMAdapter adapter;
        /**
         * Field initializers run after the PopupMenu constructor, so context is already set when
         * this layout is inflated.
         */
        private ListView list = setContentView(R.layout.popup_menu_ver).findViewById(R.id.popup_menu_items);

        public Vertical(Context context, OnPopupMenuClickListener listener) {
            super(context, listener);
            list.setVerticalFadingEdgeEnabled(true);
        }

        @Override
        public void notifyItemChanged(Item itm) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void show(View anchor) {
            // Grip header and footer views are added only when there are items. They shift list
            // positions by one, hence position - 1 in the click handler.
            if (items.size() > 0) {
                View hdr = new View(context);
                Resources res = context.getResources();
                hdr.setBackgroundDrawable(res.getDrawable(R.drawable.pm_grip_top));
                list.addHeaderView(hdr, null, false);
                View foot = new View(context);
                foot.setBackgroundDrawable(res.getDrawable(R.drawable.pm_grip_bottom));
                list.addFooterView(foot, null, false);
                list.setOnItemClickListener((parent, view, position, id) -> click(position - 1));
                adapter = new PMAdapter();
                list.setAdapter(adapter);
            }
            super.showInternal(anchor, false);
        }

        /**
         * Serves rows straight from the shared items list. Separators get a second view type and
         * are disabled, so they cannot be clicked.
         */
        private final class PMAdapter extends BaseAdapter {
            @Override
            public View getView(int position, View root, ViewGroup parent) {
                Item item = getItem(position);
                // The layout is chosen only for a fresh view. A recycled view already fits,
                // because getItemViewType keeps separators and items apart.
                if (root == null) {
                    boolean isSep = item instanceof Separator;
                    root = LayoutInflater.from(context).inflate(isSep ? R.layout.popup_menu_ver_separator : R.layout.popup_menu_ver_item, list, false);
                    if (!isSep) {
                        root.setBackgroundDrawable(getButtonDrawable(R.drawable.pm_ver_item));
                    }
                }
                TextView text = root.findViewById(R.id.text);
                text.setText(item.title);
                ImageView img = root.findViewById(R.id.image);
                // Views a layout lacks are skipped, so one binding path serves both layouts.
                if (img != null)
                    img.setImageDrawable(item.drawable);
                View mark = root.findViewById(R.id.marked);
                if (mark != null)
                    mark.setVisibility(item.marked ? View.VISIBLE : View.GONE);
                return root;
            }


            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public PopupMenu.Item getItem(int position) {
                return items.get(position);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            /**
             * Returning false makes the ListView ask isEnabled for each row, which turns
             * separators off.
             */
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 is an item and type 1 a separator, matching the 2 from getViewTypeCount.
                return isEnabled(position) ? 0 : 1;
            }

            @Override
            public boolean isEnabled(int position) {
                return !(getItem(position) instanceof PopupMenu.Separator);
            }
        }
    }

    /**
     * Lays items out as fixed child views in a scrolling row instead of through an adapter, so
     * there is no view recycling.
     */
    public static class Horizontal extends PopupMenu {
        public Horizontal(Context context, PopupMenu.OnPopupMenuClickListener listener) {
            super(context, listener);
            setContentView(R.layout.popup_menu_hor).findViewById(R.id.popup_menu_scroll).setHorizontalFadingEdgeEnabled(true);
        }

        @Override
        public void notifyItemChanged(Item itm) {
            assert false;
        }

        @Override
        public void show(View anchor) {
            // Builds one view per item each time show is called, in list order.
            int num = items.size();
            if (num != 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                ViewGroup itemsView = getContentView().findViewById(R.id.popup_menu_items);
                View.OnClickListener itemClickListener = new ItemOnClickListener();
                RelativeLayout.LayoutParams lpMark = null;
                for (int i = 0; i < num; i++) {
                    Item item = items.get(i);
                    RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.popup_menu_hor_item, itemsView, false);
                    root.setBackgroundDrawable(getButtonDrawable(R.drawable.pm_hor_item));
                    TextView text = root.findViewById(R.id.text);
                    text.setText(item.title);
                    ImageView img = root.findViewById(R.id.image);
                    img.setImageDrawable(item.drawable);
                    // A marked item gets a check image pinned to the right and centred vertically.
                    // One LayoutParams object is created on first need and shared by every mark.
                    if (item.marked) {
                        ImageView mark = new ImageView(context);
                        mark.setBackgroundResource(R.drawable.btn_check_on);
                        if (lpMark == null) {
                            lpMark = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lpMark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lpMark.addRule(RelativeLayout.CENTER_VERTICAL);
                        }
                        root.addView(mark, lpMark);
                    }
                    root.setOnClickListener(itemClickListener);
                    // The item's index is stored as the tag, and ItemOnClickListener reads it back
                    // to call click.
                    root.setTag(i);
                    itemsView.addView(root);
                }
            }
            super.showInternal(anchor, true);
        }

        private final class ItemOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                click((int) view.getTag());
            }
        }
    }
}
