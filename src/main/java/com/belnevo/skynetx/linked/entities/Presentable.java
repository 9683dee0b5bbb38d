/*
 * Common view of users and groups in selectable lists: a name, an image, an id and a selected
 * flag. nameComparator orders entries by name, ignoring case, and treats a pair as equal when
 * either name is null.
 */
package com.belnevo.skynetx.linked.entities;

import java.util.Comparator;

public interface Presentable
{
    boolean isSelected();

    void setSelected(boolean selected);

    String getName();

    String getImage();

    String getId();

    class nameComparator implements Comparator<Presentable>
    {
        @Override
        public int compare(Presentable lhs, Presentable rhs)
        {
            int compare = 0;

            if (lhs.getName() != null && rhs.getName() != null)
                compare = lhs.getName().compareToIgnoreCase(rhs.getName());

            return compare;
        }
    }
}
