/*
 * Turns the current ApplicationInstance's structure into a flat list of TableRow entries and picks
 * up the instance's menu header. loadData must run before rows or header are read. Until then rows
 * is null; afterwards it is always a fresh list, even when nothing was added.
 */
package com.lanmetra.widgets.appMenu;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the side menu's rows for the current app: a row for its home screen, then one row for
 * each item of its structure.
 */
public class AppMenuHandler
{
    /** The menu rows, set by loadData. */
    public List<TableRow> rows = null;

    /** The app's menu header, or null for the plain menu header. */
    public Header header = null;

    /**
     * Builds the rows from the current app instance. Its structure is already loaded, so the rows
     * are ready when this returns; without a structure there are none.
     */
    public void loadData()
    {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        ApplicationStructure structure = instance.getStructure();

        // The new empty list replaces any earlier one first, so a missing structure leaves an
        // empty list rather than null or old rows.
        rows = new ArrayList<TableRow>();

        if (structure == null)
        {
            return;
        }

        header = instance.getMenuHeader();

        // the first row opens the app's home screen
        TableRow homeRow = new TableRow();
        homeRow.setName(instance.getTitle());
        // The whole structure serves as the home row's handler.
        homeRow.setHandler(structure);
        rows.add(homeRow);

        if (structure.navigationItems != null)
        {
            for (NavigationItem item : structure.navigationItems)
            {
                NavigationHandler handler = item.getNavigationHandler();

                // Items without a handler get no row. For example, three items where one has no
                // handler give three rows: the home row plus two.
                if (handler != null)
                {
                    TableRow row = new TableRow();
                    row.setName(item.getName());
                    row.setHandler(handler);
                    rows.add(row);
                }
            }
        }
    }
}
