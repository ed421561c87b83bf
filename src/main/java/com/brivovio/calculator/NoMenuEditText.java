package com.brivovio.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.widget.EditText;

// the calculator display: no copy/paste menu, and MainActivity.cursorPos follows the cursor
public class NoMenuEditText extends EditText
{
    public NoMenuEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // refuse the selection and insertion menus
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        return null;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type)
    {
        return null;
    }

    // the display shows the wrapped text: the expression has no line breaks
    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        int lineBreaks = 0;
        for (int i = 0; i < selStart; i++) {
            if (getText().charAt(i) == '\n')
                lineBreaks++;
        }
        MainActivity.cursorPos = selStart - lineBreaks;
    }
}
