// Replacement for the swipe menu list library (not served): one item of a row's menu, shown as its title.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem
{
    String title;
    int width;
    int titleSize;
    int titleColor;
    Drawable background;

    public SwipeMenuItem(Context context)
    {
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    // in pixels
    public void setWidth(int width)
    {
        this.width = width;
    }

    // in sp
    public void setTitleSize(int titleSize)
    {
        this.titleSize = titleSize;
    }

    public void setBackground(Drawable background)
    {
        this.background = background;
    }

    public void setTitleColor(int titleColor)
    {
        this.titleColor = titleColor;
    }
}
