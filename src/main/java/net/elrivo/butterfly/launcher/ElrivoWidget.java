/*
 * Static factories build each kind of Elrivo widget as an ItemInfo with three things set: an item
 * type code, a grid footprint in cells (spanX columns by spanY rows) and the layout resource to
 * inflate. Each factory returns a new instance, so callers can change position fields without
 * affecting other widgets. The type codes are not grouped by widget kind: the two larger analog
 * clocks (1109, 1110) come after the memo sizes (1105–1108).
 */
package net.elrivo.butterfly.launcher;

class ElrivoWidget extends ItemInfo {

    /**
     * Layout resource id that the widget's view is inflated from; only the factories below set it.
     */
    int layoutResource;

// Item types in the 1000s are reserved for Elrivo widgets.
    static ElrivoWidget makeElrivoAnalogClock() {
        ElrivoWidget w = new ElrivoWidget();
        // The digital clock is 1100 and this 2x2 analog clock is 1101, so the codes do not follow
        // the order of the factory methods.
        w.itemType = 1101;
        w.spanX = 2; //2x2.
        w.spanY = 2; //2x2.
        w.layoutResource = R.layout.elrivo_widget_analogclock;
        return w;
    }

    static ElrivoWidget makeElrivoAnalogClock_3x3() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1109;
        w.spanX = 3; //3x3.
        w.spanY = 3; //3x3.
        w.layoutResource = R.layout.elrivo_widget_analogclock_3x3;
        return w;
    }

    static ElrivoWidget makeElrivoAnalogClock_4x3() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1110;
        w.spanX = 4; //4x3.
        w.spanY = 3; //4x3.
        w.layoutResource = R.layout.elrivo_widget_analogclock_4x3;
        return w;
    }

    static ElrivoWidget makeElrivoDigitalClock() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1100;
        w.spanX = 2; //2x2.
        w.spanY = 2; //2x2.
        w.layoutResource = R.layout.elrivo_widget_digitalclock;
        return w;
    }

    static ElrivoWidget makeElrivoSearch() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1102;
        w.spanX = 4; //4x1.
        w.spanY = 1; //4x1.
        w.layoutResource = R.layout.elrivo_widget_search;
        return w;
    }

    static ElrivoWidget makeElrivoProgMonitor() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1103;
        w.spanX = 2; //2x1
        w.spanY = 1; //2x1
        w.layoutResource = R.layout.elrivo_widget_progmonitor;
        return w;
    }

    static ElrivoWidget makeElrivoNewest() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1104;
        w.spanX = 2; //2x1
        w.spanY = 1; //2x1
        w.layoutResource = R.layout.elrivo_widget_newest;
        return w;
    }

    static ElrivoWidget makeElrivoMemo() {
        ElrivoWidget w = new ElrivoWidget();
        // Each memo size has its own type code (1105 for 2x2 through 1108 for 4x4), so a stored
        // item type alone fixes both the widget kind and its size.
        w.itemType = 1105;

        w.spanX = 2; //2x2
        w.spanY = 2; //2x2

        w.layoutResource = R.layout.elrivo_widget_memo;
        return w;
    }
    static ElrivoWidget makeElrivoMemo_4x2() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1106;

        w.spanX = 4; //4x2
        w.spanY = 2; //4x2

        w.layoutResource = R.layout.elrivo_widget_memo_4x2;
        return w;
    }
    static ElrivoWidget makeElrivoMemo_4x3() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1107;

        w.spanX = 4; //4x3
        w.spanY = 3; //4x3

        w.layoutResource = R.layout.elrivo_widget_memo_4x3;
        return w;
    }
    static ElrivoWidget makeElrivoMemo_4x4() {
        ElrivoWidget w = new ElrivoWidget();
        w.itemType = 1108;

        w.spanX = 4; //4x4
        w.spanY = 4; //4x4

        w.layoutResource = R.layout.elrivo_widget_memo_4x4;
        return w;
    }

}
