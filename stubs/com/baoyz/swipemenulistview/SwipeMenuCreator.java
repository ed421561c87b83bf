// Replacement for the swipe menu list library (not served): makes the menu that a swiped row opens.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator
{
    void create(SwipeMenu menu);
}
