// Replacement for the swipe menu list library (not served): a ListView that tells a listener when a row is swiped
// sideways, shows a row's menu (made by the SwipeMenuCreator) beside it on smoothOpenMenu, and reports a tap on a
// menu item. Rows still take ordinary item clicks.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Unlike the library, no row slides with the finger, and a swipe opens no menu by itself: a
 * sideways drag only reports its start and end to the listener and then cancels the item click. A
 * menu shows only after smoothOpenMenu, which rebuilds the row with the items appended, with no
 * animation. A change in the app's data closes the open menu.
 */
public class SwipeMenuListView extends ListView
{
    public interface OnSwipeListener
    {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener
    {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnSwipeListener onSwipeListener;
    private OnMenuItemClickListener onMenuItemClickListener;
    private MenuAdapter menuAdapter;
    private int openPosition = INVALID_POSITION;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int touchPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator)
    {
        this.menuCreator = menuCreator;
    }

    public void setOnSwipeListener(OnSwipeListener listener)
    {
        onSwipeListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
    {
        onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        menuAdapter = new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    // show the menu of the row at position (one row at a time)
    public void smoothOpenMenu(int position)
    {
        openPosition = position;
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touchPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                if (!swiping && touchPosition != INVALID_POSITION && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    if (onSwipeListener != null)
                        onSwipeListener.onSwipeStart(touchPosition);
                }
                if (swiping)
                    return true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    if (onSwipeListener != null)
                        onSwipeListener.onSwipeEnd(touchPosition);
                    // a swipe is no item click
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    // each row: the app's own row view, then the row's menu items when it is open
    private class MenuAdapter extends BaseAdapter
    {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter)
        {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    openPosition = INVALID_POSITION;
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated()
                {
                    openPosition = INVALID_POSITION;
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount()
        {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout row = (LinearLayout) convertView;
            View content = null;
            if (row == null) {
                row = new LinearLayout(getContext());
            } else {
                content = row.getChildAt(0);
                row.removeAllViews();
            }
            row.addView(adapter.getView(position, content, row),
                    new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (position == openPosition && menuCreator != null) {
                SwipeMenu menu = new SwipeMenu();
                menuCreator.create(menu);
                for (int i = 0; i < menu.items.size(); i++)
                    row.addView(menuItemView(position, menu, i));
            }
            return row;
        }
    }

    private TextView menuItemView(final int position, final SwipeMenu menu, final int index)
    {
        SwipeMenuItem item = menu.items.get(index);
        TextView view = new TextView(getContext());
        view.setText(item.title);
        view.setTextSize(item.titleSize);
        view.setTextColor(item.titleColor);
        view.setBackground(item.background);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on a menu item always closes the menu, whatever the listener returns,
                // unlike the library, where a listener that returns true keeps the menu open.
                openPosition = INVALID_POSITION;
                menuAdapter.notifyDataSetChanged();
                if (onMenuItemClickListener != null)
                    onMenuItemClickListener.onMenuItemClick(position, menu, index);
            }
        });
        return view;
    }
}
